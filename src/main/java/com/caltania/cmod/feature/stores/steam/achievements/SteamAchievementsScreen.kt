/*
 * Shows one game's achievements in a Compose screen. The header holds a back button, the title,
 * the game name and an unlocked-of-total count. The body is a spinner while loading, a notice when
 * nothing came back, or a lazy list of rows. The list lives in state remembered per appId and is
 * filled by one effect per appId. AchievementRow draws each entry, picking the coloured or grey
 * icon and masking the text of hidden locked ones.
 */
package com.caltania.cmod.feature.stores.steam.achievements

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.BgDark
import com.caltania.cmod.feature.stores.steam.SurfaceDark
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.feature.stores.steam.statsgen.Achievement

/** A game's achievements: how many are unlocked, then each, unlocked first; hidden locked ones keep their secret. */
@Composable
fun SteamAchievementsScreen(appId: Int, gameName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // null means still loading. The state is keyed on appId, so switching games resets it to null
    // and the spinner returns until the new load ends.
    val achievements = remember(appId) { mutableStateOf<List<Achievement>?>(null) }
    // Any failure of the load becomes an empty list, so errors end in the empty notice rather than
    // an endless spinner.
    LaunchedEffect(appId) { achievements.value = runCatching { loadSteamAchievements(context, appId) }.getOrDefault(emptyList()) }
    Column(Modifier.fillMaxSize().background(BgDark).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = closeIconLambda)
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.steam_achievements_title), color = TextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(gameName, color = TextSecondary, style = MaterialTheme.typography.labelMedium)
            }
            // The count appears only once a non-empty list has arrived; with 3 of 10 unlocked, the
            // format string gets 3 and 10.
            achievements.value?.takeIf { it.isNotEmpty() }?.let { list ->
                Text(stringResource(R.string.steam_achievements_unlocked, list.count { it.unlocked }, list.size), color = Accent)
            }
        }
        Spacer(Modifier.size(12.dp))
        val list = achievements.value
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Accent) }
            list.isEmpty() -> Text(stringResource(R.string.steam_achievements_empty), color = TextSecondary, modifier = Modifier.padding(12.dp))
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sorting descending on a Boolean puts true first, and the sort is stable, so each
                // group keeps the loaded order.
                items(list.sortedByDescending { it.unlocked }) { a -> AchievementRow(a) }
            }
        }
    }
}

@Composable
private fun AchievementRow(a: Achievement) {
    // Only locked hidden achievements are masked; once unlocked, a hidden one shows its real name
    // and description.
    val secret = a.hidden && !a.unlocked
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SurfaceDark).padding(10.dp).alpha(if (a.unlocked) 1f else 0.6f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Locked rows use the grey icon and, through the row's alpha, draw at 60% opacity.
        AsyncImage(model = if (a.unlocked) a.icon else a.iconGray, contentDescription = null, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(if (secret) stringResource(R.string.steam_achievements_hidden) else a.displayName, color = TextPrimary, fontWeight = FontWeight.Bold)
            Text(if (secret) stringResource(R.string.steam_achievements_hidden_desc) else a.description, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
