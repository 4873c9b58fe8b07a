/*
 * Dialog button handler for the error result of a reward request; pressing OK asks the owning
 * reward activity to reload the customer reward screen.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.DialogInterface;

class ErrorReloadListener implements DialogInterface.OnClickListener {
    final RewardRequestListener listener;

    ErrorReloadListener(RewardRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.rewardActivity.loadActivityData("reload", R.id.customer_reward, null, listener.context, null);
    }
}
