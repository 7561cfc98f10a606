/*
 * Handles a pass on objectProfileID after the match check. An existing match just sets adMobs,
 * drops the profile and loads the next batch. Otherwise the current user's record is read once and
 * MatchingViewPassListener spends a pass.
 */
package com.Valralio.valralio.Activities

import com.Valralio.valralio.Activities.MatchingView.Companion.objectProfileID
import com.Valralio.valralio.Activities.MatchingView.Companion.showAdBool
import com.Valralio.valralio.Config.ValralioConfiguration

internal class MatchingViewPassLambda(private val matchingView: MatchingView) : (Boolean) -> Unit {

    override fun invoke(matched: Boolean) {
        if (matched) {
            MatchingView.adMobs = true
            userBatchKeys.remove(objectProfileID)
            showAdBool = true
            matchingView.readBatch()
        } else {
            ValralioConfiguration().userReference.addListenerForSingleValueEvent(MatchingViewPassListener(matchingView))
        }
    }
}
