/*
 * Holds shared composable lambdas, one per field, each built once when the object is first
 * accessed and then reused by callers rather than rebuilt on every recomposition. Each field wraps
 * the singleton INSTANCE of a separate class through composableLambdaInstance. It then casts the
 * result to the plain function shape the caller invokes: Function2 for content with no receiver,
 * Function3 for content with a RowScope or ColumnScope receiver. No field reads another, so their
 * initialization order has no effect.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Because this is a Kotlin object, its fields are initialized once on first access, and every
 * reader gets the same lambda instances.
 */
object `ComposableSingletons$UnifiedActivityKt` {
    /**
     * The first argument is the integer key Compose uses to identify this lambda's group in the
     * composition, and the second passes tracked as false. The trailing Int in the function type
     * carries the change flags Compose passes alongside the Composer.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-664012852, false, `ComposableSingletons$UnifiedActivityKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Field numbers do not follow the suffixes of the referenced classes (lambda_2 uses $10,
     * lambda_10 uses $2), so find a lambda's body by its INSTANCE reference, not by its field
     * number.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-772991986, false, `ComposableSingletons$UnifiedActivityKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * With no receiver, this is invoked with only the Composer and the change-flag Int, like any
     * parameterless composable content slot.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(866381298, false, `ComposableSingletons$UnifiedActivityKt$11`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(1726268086, false, `ComposableSingletons$UnifiedActivityKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(2050023838, false, `ComposableSingletons$UnifiedActivityKt$13`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-497334414, false, `ComposableSingletons$UnifiedActivityKt$14`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(388435191, false, `ComposableSingletons$UnifiedActivityKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(840316759, false, `ComposableSingletons$UnifiedActivityKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(581066978, false, `ComposableSingletons$UnifiedActivityKt$17`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(-499273432, false, `ComposableSingletons$UnifiedActivityKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(251292907, false, `ComposableSingletons$UnifiedActivityKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * This is the only field with a ColumnScope receiver, so it must be passed to a slot that
     * supplies a column scope.
     */
    internal val lambda_12: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-788282594, false, `ComposableSingletons$UnifiedActivityKt$4`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(686407778, false, `ComposableSingletons$UnifiedActivityKt$5`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(-231570870, false, `ComposableSingletons$UnifiedActivityKt$6`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-902115443, false, `ComposableSingletons$UnifiedActivityKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-303732854, false, `ComposableSingletons$UnifiedActivityKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The cast checks only the Function3 interface at runtime because generic arguments are
     * erased, so a wrong receiver type shows up only when the lambda is invoked.
     */
    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1039582781, false, `ComposableSingletons$UnifiedActivityKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
