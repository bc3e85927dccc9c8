/*
 * Holds one HTTP request's settings; defaults make a form-encoded POST with a 55-second timeout.
 */
package com.payu.otpassist.network

import com.payu.otpassist.utils.Constants

class PayUNetworkData {
    var url = ""
    var request = ""
    var contentType = "application/x-www-form-urlencoded"
    var accept = ""
    var requestType = "POST"
    var type = ""
    var cookiesList = ""
    var timeOut = Constants.NETWORK_CALL_TIMEOUT
    var headers: HashMap<String, String> = HashMap()
}
