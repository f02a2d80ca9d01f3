/*
 * Acts as a predicate on sidecar display features that accepts only the fold and hinge types;
 * invoke hands off to matchesFoldType.
 */
package app.core

import androidx.window.sidecar.SidecarDisplayFeature

object FoldingFeatureFilter : (SidecarDisplayFeature) -> Boolean  {
    fun matchesFoldType(feature: SidecarDisplayFeature): Boolean =
        feature.type == SidecarDisplayFeature.TYPE_FOLD ||
                feature.type == SidecarDisplayFeature.TYPE_HINGE
    override fun invoke(feature: SidecarDisplayFeature): Boolean = matchesFoldType(feature)
}
