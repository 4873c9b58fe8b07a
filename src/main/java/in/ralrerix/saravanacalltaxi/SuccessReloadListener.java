/*
 * Dialog button handler for a successful reward request; pressing OK reloads the customer reward
 * screen, the same call the error path makes.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.DialogInterface;

class SuccessReloadListener implements DialogInterface.OnClickListener {
    final RewardRequestListener listener;

    SuccessReloadListener(RewardRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.rewardActivity.loadActivityData("reload", R.id.customer_reward, null, listener.context, null);
    }
}
