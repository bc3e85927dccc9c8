package com.payu.otpassist.models;

public enum ApiRequestType {
  PAYMENT_URL, CHECK_SECURE_TXN
}
