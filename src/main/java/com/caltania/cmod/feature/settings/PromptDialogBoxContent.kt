/*
 * Draws a prompt dialog card holding a title, an uppercased preset caption, a single-line text
 * field and a right-aligned pair of cancel and confirm buttons. The class only carries its inputs,
 * and its composable invoke lays them out inside the caller's BoxWithConstraints. Text typed into
 * the field is written straight into textState, so the caller reads the entered value from that
 * same state when doConfirm runs. Cancel clears focus before calling onDismiss, while confirm
 * calls doConfirm as given.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.CardDark
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.feature.stores.steam.Accent

/**
 * The caller owns textState and reads it back in doConfirm, since the field writes every edit
 * straight into it.
 */
internal class PromptDialogBoxContent(
    val title: String,
    val textState: MutableState<String>,
    val focusManager: FocusManager,
    val onDismiss: () -> Unit,
    val confirmLabel: String,
    val doConfirm: () -> Unit,
) {
    /**
     * Defined as an extension on BoxWithConstraintsScope so the card can read maxHeight, which
     * means it can only be invoked inside a BoxWithConstraints content block.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val cardShape = RoundedCornerShape(16.dp)
        // widthIn(max = 440.dp) before fillMaxWidth caps the fill, so on a 360dp-wide box the card
        // is 360dp and on an 800dp-wide box it stays 440dp. heightIn(max = maxHeight) keeps the
        // card within the space the surrounding box allows.
        Box(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .heightIn(max = maxHeight)
                .clip(cardShape)
                .background(CardDark)
                .border(1.dp, CardBorder, cardShape)
                .padding(horizontal = 18.dp, vertical = 16.dp),
        ) {
                        // When the card hits its height cap, this scroll lets the title, field and
                        // buttons scroll instead of being clipped.
                        Column(
                            modifier = Modifier
                                .wrapContentHeight()
                                .verticalScroll(rememberScrollState()),
                        ) {
                            Text(
                                text = title,
                                color = TextPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )

                            Spacer(Modifier.height(12.dp))

                            // The caption is uppercased at composition, so the string resource
                            // itself can stay in normal case.
                            val presetLabel = stringResource(R.string.container_presets_preset).uppercase()
                            Text(
                                text = presetLabel,
                                color = TextSecondary,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.2.sp,
                            )
                            Spacer(Modifier.height(4.dp))

                            val inputShape = RoundedCornerShape(9.dp)
                            // The same remembered interaction source is passed to the text field
                            // below, which is how the outer box learns the field's focus state.
                            // Remembering it keeps one source across recompositions.
                            val interactionSource = remember { MutableInteractionSource() }
                            val isFocused by interactionSource.collectIsFocusedAsState()
                            // The border widens from 1dp to 1.5dp and switches to the accent color
                            // while the field has focus. requiredHeightIn keeps the input at least
                            // 40dp tall, even when the 13sp text needs less.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .requiredHeightIn(min = 40.dp)
                                    .clip(inputShape)
                                    .background(CardDarker)
                                    .border(
                                        width = if (isFocused) 1.5.dp else 1.dp,
                                        color = if (isFocused) Accent else CardBorder,
                                        shape = inputShape,
                                    )
                                    .padding(horizontal = 11.dp, vertical = 8.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // Each edit replaces textState.value in full, so the caller sees
                                // every keystroke.
                                BasicTextField(
                                    value = textState.value,
                                    onValueChange = { newValue -> textState.value = newValue },
                                    modifier = Modifier.fillMaxWidth(),
                                    textStyle = TextStyle(color = TextPrimary, fontSize = 13.sp),
                                    cursorBrush = SolidColor(Accent),
                                    singleLine = true,
                                    interactionSource = interactionSource,
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                )
                            }

                            Spacer(Modifier.height(14.dp))

                            // spacedBy with Alignment.End packs the buttons against the right edge
                            // with 8dp between them, cancel first and then confirm.
                            Row(
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                val cancelLabel = stringResource(R.string.common_ui_cancel)
                                // The wrapper clears focus from the text field before dismissing.
                                // It is keyed on focusManager and onDismiss, so it is rebuilt only
                                // when one of those changes.
                                val onDismiss2 = remember(focusManager, onDismiss) {
                                    { focusManager.clearFocus(); onDismiss() }
                                }
                                DialogActionButton(cancelLabel, TextSecondary, onDismiss2)

                                // Confirm passes doConfirm unchanged, without the focus clearing
                                // done on the cancel path, and marks this button as primary.
                                DialogActionButton(confirmLabel, Accent, doConfirm, primary = true)
                            }
                        }
                    }
    }
}
