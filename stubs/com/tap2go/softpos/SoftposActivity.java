// Stand-in for the SOFTPOS payment app (another program): the activity that answers its intents
// (accept payment, reverse payment, link a card, config). It takes the payment on the phone, has the
// payment server stand-in record it through its host link, and broadcasts the outcome back the way
// the app does: "<pkg>.payment|attach|config.NOTIFICATION" with "Notification" STARTED / FINISHED /
// ERROR and "Data" (the transaction ID, "cardID;maskedPAN", or the error text). It only serves the
// merchant login it was given.
package com.tap2go.softpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.math.BigDecimal;

import org.json.JSONObject;

import standin.payment.PaymentServer;

public class SoftposActivity extends Activity {
    private static final String PKG = "com.tap2go.softpos";

    public static volatile PaymentServer host;
    public static volatile String merchantLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction() == null ? "" : intent.getAction();
        String channel = action.endsWith(".config") ? ".config" : action.endsWith(".attach.new") ? ".attach" : ".payment";
        String error = null, data = null;
        try {
            if (host == null || merchantLogin == null || !merchantLogin.equals(intent.getStringExtra("Login"))) {
                error = "Not logged in";
            } else if (action.equals(PKG + ".acceptpayment")) {
                notify(channel, "STARTED", null);
                double amount = intent.getDoubleExtra("Amount", 0);
                if (amount <= 0) error = "Invalid amount";
                else data = host.hostPayment(BigDecimal.valueOf(amount), "RUB", 4, intent.getStringExtra("Description")).getString("ID");
            } else if (action.equals(PKG + ".reversepayment")) {
                notify(channel, "STARTED", null);
                Object amount = intent.getExtras().get("Amount");
                JSONObject t = host.hostReversal(intent.getStringExtra("TranID"),
                        amount == null ? null : BigDecimal.valueOf((Double) amount), "CANCEL".equals(intent.getStringExtra("Mode")) ? "Cancel" : "Return");
                if (t == null) error = "Transaction not found";
                else data = t.getString("ID");
            } else if (action.equals(PKG + ".attach.new")) {
                JSONObject card = host.hostLinkCard("220000******0004");
                data = card.getInt("ID") + ";" + card.getString("PANMasked");
            } else if (!action.equals(PKG + ".config")) {
                error = "Unknown request";
            }
        } catch (Exception e) {
            error = e.toString();
        }
        notify(channel, error == null ? "FINISHED" : "ERROR", error == null ? data : error);
        finish();
    }

    private void notify(String channel, String notification, String data) {
        sendBroadcast(new Intent(PKG + channel + ".NOTIFICATION").putExtra("Notification", notification).putExtra("Data", data));
    }
}
