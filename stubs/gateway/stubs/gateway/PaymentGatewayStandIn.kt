// Stand-in for the payment gateway (not reachable here): a small HTTP server on 127.0.0.1 that
// answers the requests the library sends, computed from their input.
package stubs.gateway

import java.io.Closeable
import java.math.RoundingMode
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject

/**
 * Payment gateway stand-in. Routing of the payment post (`POST /_payment`), checked in this order:
 * - `udf1=gateway504` → HTTP 504; `udf1=html` → 200 with an HTML body; `udf1=bare` → 200
 *   `{"message":"ok"}`; `udf1=drop` → connection dropped (IOException). No transaction is stored.
 * - `pg=UPI` → intent `upi://pay?...` reply, stays pending until [complete].
 * - ccnum ending `0000` → captured at once (success, no OTP).
 * - ccnum ending `0002` → "Not Enrolled" (failure).
 * - ccnum starting `5` → issuer URL route (`issuerUrl` = /acs/R + `postToBank`), OTP SMS sent.
 * - ccnum starting `6` → ACS template route (`acsTemplate` only), OTP SMS sent.
 * - any other ccnum → native OTP (`otpPostUrl` = /otp/R), OTP SMS sent.
 * Card rule in binData: ccnum starting `4` → VISA debitcard, otherwise MASTERCARD creditcard.
 * Every card reply with a `result` block also carries `acsTemplate` (Base64 HTML form to /acs/R).
 * OTPs are random 6-digit strings; 3 wrong submits fail the payment; 3 resends allowed.
 */
class PaymentGatewayStandIn : Closeable {
    data class Txn(
        val referenceId: String,
        val txnid: String,
        val amount: String,
        val ccnum: String,
        var otp: String = "",
        var attemptsLeft: Int = 3,
        var resendsLeft: Int = 3,
        var status: String = "pending",
    )

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val lock = Any()
    private val byRef = HashMap<String, Txn>()
    private val byTxnid = HashMap<String, Txn>()
    private var counter = 0
    private var sms: String? = null

    /** Every request received, in order (bodies stay readable). */
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())

    /** The library posts the payment here and builds the cancel and timeout URLs from it. */
    val paymentUrl: String get() = url("/_payment")

    /** Status check base; the library posts `baseUrl + "sdk/transaction"`. */
    val baseUrl: String get() = url("/")

    fun start(): PaymentGatewayStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return synchronized(lock) { route(request) }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() = server.shutdown()

    /** Text of the last SMS the gateway "sent", or null. */
    fun lastSms(): String? = synchronized(lock) { sms }

    /** What a customer finishing the bank page / UPI app does: sets the stored status. */
    fun complete(txnid: String, status: String) = synchronized(lock) {
        val t = requireNotNull(byTxnid[txnid]) { "unknown txnid $txnid" }
        t.status = status
    }

    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    private fun route(req: RecordedRequest): MockResponse {
        val path = req.requestUrl?.encodedPath ?: return notFound()
        val body = req.body.clone().readUtf8()
        return when {
            path == "/_payment" -> payment(form(body))
            path == "/_paymentpayuAuth" -> finish(req.requestUrl?.queryParameter("mihpayid"), "timeout")
            path.startsWith("/_payment") && path.endsWith("/paytxn") ->
                finish(path.removePrefix("/_payment").removeSuffix("/paytxn"), "cancelled")
            path.startsWith("/otp/") -> otp(path.removePrefix("/otp/"), form(body))
            path.startsWith("/acs/") -> acs(path.removePrefix("/acs/"), form(body))
            path == "/term" -> html("<html><body>done</body></html>")
            path == "/sdk/transaction" && req.method == "POST" -> status(req, body)
            else -> notFound()
        }
    }

    private fun form(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to it.substringAfter('=', "") }

    private fun payment(p: Map<String, String>): MockResponse {
        when (p["udf1"]) {
            "gateway504" -> return MockResponse().setResponseCode(504).setBody("Gateway Timeout")
            "html" -> return html("<html><body>Service temporarily unavailable</body></html>")
            "bare" -> return json(JSONObject().put("message", "ok"))
            // DISCONNECT_AT_START is only honoured via Dispatcher.peek(), so close after reading instead.
            "drop" -> return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        }
        val ccnum = p["ccnum"].orEmpty().replace(" ", "")
        val t = Txn("ref" + (++counter), p["txnid"].orEmpty(), p["amount"].orEmpty(), ccnum)
        byRef[t.referenceId] = t
        byTxnid[t.txnid] = t
        val r = t.referenceId
        fun meta(message: String, txnStatus: String, unmapped: String) = JSONObject().put("message", message)
            .put("referenceId", r).put("txnid", t.txnid).put("txnStatus", txnStatus).put("unmappedStatus", unmapped)
        if (p["pg"].equals("UPI", ignoreCase = true)) {
            return json(JSONObject().put("metaData", meta("ok", "pending", "pending"))
                .put("redirectURL", "upi://pay?pa=merchant@upi&am=${t.amount}&tr=$r")
                .put("redirectType", "intent"))
        }
        val visa = ccnum.startsWith("4")
        val bin = JSONObject().put("pureS2SSupported", true).put("issuingBank", "Test Bank")
            .put("category", if (visa) "debitcard" else "creditcard")
            .put("cardType", if (visa) "VISA" else "MASTERCARD").put("isDomestic", true)
        val template = Base64.getEncoder().encodeToString(acsPage(r).toByteArray())
        val reply = JSONObject().put("binData", bin)
        when {
            ccnum.endsWith("0000") -> {
                t.status = "success"
                reply.put("metaData", meta("Payment successful", "captured", "success"))
            }
            ccnum.endsWith("0002") -> {
                t.status = "failure"
                reply.put("metaData", meta("Card not enrolled", "Not Enrolled", "failed"))
            }
            ccnum.startsWith("5") -> {
                issueOtp(t)
                bin.put("pureS2SSupported", false)
                val post = JSONObject().put("MD", r).put("PaReq", "pareq+$r/==").put("TermUrl", url("/term"))
                reply.put("metaData", meta("ok", "Enrolled", "pending")).put("result", JSONObject()
                    .put("otpPostUrl", "").put("issuerUrl", url("/acs/$r")).put("postToBank", post)
                    .put("acsTemplate", template))
            }
            ccnum.startsWith("6") -> {
                issueOtp(t)
                bin.put("pureS2SSupported", false)
                reply.put("metaData", meta("ok", "Enrolled", "pending")).put("result", JSONObject()
                    .put("otpPostUrl", "").put("issuerUrl", "").put("acsTemplate", template))
            }
            else -> {
                issueOtp(t)
                reply.put("metaData", meta("OTP sent", "Enrolled", "pending")).put("result", JSONObject()
                    .put("otpPostUrl", url("/otp/$r")).put("acsTemplate", template))
            }
        }
        return json(reply)
    }

    private fun issueOtp(t: Txn) {
        t.otp = (0 until 6).map { random.nextInt(10) }.joinToString("")
        val amount = t.amount.toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)?.toPlainString()
            ?: t.amount
        sms = "${t.otp} is the OTP for your payment of Rs $amount at Test Merchant. Do not share it."
    }

    private fun otp(r: String, p: Map<String, String>): MockResponse {
        val t = byRef[r] ?: return unknownRef()
        val meta = JSONObject().put("referenceId", r)
        if (p.containsKey("resendOtp")) {
            val resend = JSONObject()
            if (t.resendsLeft > 0) {
                t.resendsLeft--
                issueOtp(t)
                meta.put("message", "OTP resent")
                resend.put("status", "success").put("attemptsLeft", t.resendsLeft)
            } else {
                meta.put("message", "No resends left")
                resend.put("status", "failed").put("attemptsLeft", 0)
            }
            return json(JSONObject().put("metaData", meta.put("resendOtp", resend)))
        }
        val submit = JSONObject()
        if (t.attemptsLeft > 0 && p["otp"] == t.otp) {
            t.status = "success"
            meta.put("message", "Payment successful").put("statusCode", "0")
                .put("submitOtp", submit.put("status", "success").put("attemptsLeft", t.attemptsLeft))
                .put("txnid", t.txnid).put("unmappedStatus", "captured")
        } else {
            t.attemptsLeft = maxOf(0, t.attemptsLeft - 1)
            if (t.attemptsLeft == 0) t.status = "failure"
            val message = if (t.attemptsLeft == 0) "Invalid OTP. No attempts left."
            else "Invalid OTP. ${t.attemptsLeft} attempt(s) left."
            meta.put("message", message)
                .put("submitOtp", submit.put("status", "failed").put("attemptsLeft", t.attemptsLeft))
                .put("txnid", t.txnid)
        }
        return json(JSONObject().put("metaData", meta))
    }

    /** Bank page: without an `otp` field it shows the OTP form; with one it settles the payment. */
    private fun acs(r: String, p: Map<String, String>): MockResponse {
        val t = byRef[r] ?: return unknownRef()
        val otp = p["otp"] ?: return html(acsPage(r))
        t.status = if (otp == t.otp) "success" else "failure"
        return html("<html><body>Payment ${t.status}</body></html>")
    }

    private fun acsPage(r: String) = "<html><body style=\"color:#222\"><form action=\"${url("/acs/$r")}\" method=\"post\">" +
        "<input name=\"otp\"/><button>Pay</button></form></body></html>"

    private fun finish(r: String?, status: String): MockResponse {
        val t = byRef[r.orEmpty()] ?: return unknownRef()
        t.status = status
        return json(JSONObject().put("status", status))
    }

    private fun status(req: RecordedRequest, body: String): MockResponse {
        val signature = Regex("signature=\"([^\"]*)\"").find(req.getHeader("authorization").orEmpty())
        if (signature == null || signature.groupValues[1].isEmpty()) {
            return json(JSONObject().put("status", 0).put("message", "Invalid hash"))
        }
        val ids = runCatching { JSONObject(body).getJSONArray("txnId") }.getOrNull() ?: JSONArray()
        val result = JSONArray()
        for (i in 0 until ids.length()) {
            val t = byTxnid[ids.optString(i)] ?: continue
            val s = if (t.status == "pending" || t.status == "success") t.status else "failure"
            result.put(JSONObject().put("txnid", t.txnid).put("status", s).put("amount", t.amount))
        }
        if (result.length() == 0) return json(JSONObject().put("status", 0).put("message", "Transaction not found"))
        return json(JSONObject().put("status", 1).put("message", "ok").put("result", result))
    }

    private fun json(o: JSONObject, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun html(s: String) = MockResponse().setHeader("Content-Type", "text/html").setBody(s)

    private fun unknownRef() = json(JSONObject().put("message", "unknown referenceId"), 404)

    private fun notFound() = json(JSONObject().put("message", "not found"), 404)
}
