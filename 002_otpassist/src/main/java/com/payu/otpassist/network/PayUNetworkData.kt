package com.payu.otpassist.network

/**
 * The defaults give a form-encoded POST with no cookies. Any requestType other than POST or PUT
 * builds an OkHttp GET.
 */
class PayUNetworkData {

    /*
     Url to which data to be sent
     */
    var url: String = ""

    /*
    Data to be sent
     */
    var request: String = ""

    /*
    Content type of the request body
     */
    var contentType: String = "application/x-www-form-urlencoded"

    /*
     Accept value
     */
    var accept: String = ""

    /*
    Request type : POST or PUT
     */
    var requestType: String = "POST"

    /*
     Commands type
     */
    var type: String = ""

    /*
    Cookies to be added to the request
     */
    var cookiesList: String = ""
}
