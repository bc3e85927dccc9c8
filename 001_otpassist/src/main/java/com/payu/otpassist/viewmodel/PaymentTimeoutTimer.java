/*
 * Counts down for a length the caller chooses. When it expires, unless an OTP submit is under way,
 * it tries to cancel the transaction on the server, reports a bank-page timeout error and resets
 * the view model. The cancel request goes through the network handler together with the view
 * model, and only when the device is online and the reference id and payment URL are known.
 */
package com.payu.otpassist.viewmodel;

import android.os.CountDownTimer;

import com.payu.otpassist.OtpAssistGlobals;
import com.payu.otpassist.network.PayUNetworkData;
import com.payu.otpassist.network.PayUNetworkHandler;
import com.payu.otpassist.utils.CommonUtils;

/**
 * Timer that cancels the payment when the bank page times out and surfaces the relevant error
 * to the host application.
 */
public final class PaymentTimeoutTimer extends CountDownTimer {
  public final OtpAssistViewModel viewModel;

  public PaymentTimeoutTimer(OtpAssistViewModel viewModel, long millisInFuture) {
    super(millisInFuture, 1000);
    this.viewModel = viewModel;
  }

  @Override
  public void onTick(long millisUntilFinished) {
  }

  @Override
  public void onFinish() {
    // While an OTP submit is under way, expiry does nothing at all.
    if (!viewModel.submittingOtp) {
      if (CommonUtils.isNetworkAvailable(viewModel.application)) {
        // If any of these is null, no cancel request is sent, but error 1006 below is still
        // reported.
        if (viewModel.txId != null
            && OtpAssistGlobals.config != null
            && OtpAssistGlobals.config.getPaymentUrl() != null) {
          PayUNetworkHandler payUNetworkHandler = new PayUNetworkHandler();
          PayUNetworkData payUNetworkData = new PayUNetworkData();
          // The payment URL is joined with no separator, e.g. base B gives B +
          // "payuAuth?enableRetry=1&mihpayid=" + referenceId + "&status=6".
          payUNetworkData.setUrl(
              OtpAssistGlobals.config.getPaymentUrl()
                  + "payuAuth?enableRetry=1&mihpayid="
                  + viewModel.txId
                  + "&status=6");
          payUNetworkData.setType("cancelTransaction");
          viewModel.logRequest(payUNetworkData.getUrl(), payUNetworkData.getRequest(),
              payUNetworkData.getRequestType());
          payUNetworkHandler.executeApi(payUNetworkData, viewModel);
        }
      } else {
        // When offline, the host gets error 1001 alone, and state is reset once.
        viewModel.resetStates();
        viewModel.reportError("1001", "No Internet", "cancelTransaction");
        return;
      }
      // Every online expiry outside a submit reports 1006.
      viewModel.reportError(
          "1006",
          "Bank page timed out, please verify with your server.",
          "showWaitOtpTimerTransactionValidity");
      viewModel.resetStates();
    }
  }
}
