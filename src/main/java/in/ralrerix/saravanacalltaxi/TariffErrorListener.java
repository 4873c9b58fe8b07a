/*
 * Volley error handler for the tariff fetch started by TariffSelectionListener. It hides the
 * progress indicator shown before the request and shows a long toast asking the user to retry.
 */
package in.ralrerix.saravanacalltaxi;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class TariffErrorListener implements Response.ErrorListener{
    final TariffSelectionListener owner;
    final TaxiApplication app;

    TariffErrorListener(TariffSelectionListener owner, TaxiApplication app){
        this.owner = owner;
        this.app = app;
    }

    @Override
    public void onErrorResponse(VolleyError error){
        app.hideProgress(owner.context);
        Toast.makeText(owner.context, owner.context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
    }
}
