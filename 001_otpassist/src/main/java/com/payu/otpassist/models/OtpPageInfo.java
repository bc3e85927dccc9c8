/*
 * Page title, URL and type strings, each null until assigned.
 */
package com.payu.otpassist.models;

public final class OtpPageInfo {

  public String pageTitle;

  public String pageUrl;

  public String pageType;
}
