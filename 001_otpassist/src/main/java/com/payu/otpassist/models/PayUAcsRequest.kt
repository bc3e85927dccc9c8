package com.payu.otpassist.models

/**
 * Holds the ACS data of a transaction.
 */
class PayUAcsRequest
{
    /**
     * Url of the ACS page.
     */
    var issuerUrl : String? = ""


    /**
     * ACS post data
     */
    var issuerPostData : String? = ""

    /**
     * ACS form template
     */
    var acsTemplate : String? = ""
}
