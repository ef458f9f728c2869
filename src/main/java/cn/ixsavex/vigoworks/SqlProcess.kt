/*
 * Asks remote endpoints for an app version, a firmware version and a trigger mode, and posts
 * device details back, all through asynchronous OkHttp calls. Their callbacks write into the
 * triggerMode field and into Definition's version fields. sqlNewVersionAutoCheck resets those
 * values to sentinels, starts three requests, then polls on the calling thread every 200 ms, up to
 * ten times, until all three have answered; only then does it send the local-info report and build
 * its result. The public IP text comes from getLocalInfo, which parses a page that getPublicHtml
 * fetches synchronously, so both reporting methods block their caller on network I/O. Request
 * bodies, media types and URLs are produced by cipherMessage.
 */
package cn.ixsavex.vigoworks

import android.os.Build
import android.util.Log

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class SqlProcess {

    private val cipherMessage = CipherMessage()
    /**
     * Set to -1 to mean no answer yet. The callbacks set 0 on failure or on any reply they do not
     * accept, and a positive value only when the server grants one. It is read by the polling loop
     * on another thread.
     */
    private var triggerMode = -1

    // Black mac check, set triggerMode
    private fun blackMacTriggeredCheck() {
        val MEDIA_TYPE = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0).toMediaType()
        val requestMessage = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) + Definition.localHardwareMac
        val request = Request.Builder()
            .post(requestMessage.toRequestBody(MEDIA_TYPE))
            .url(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))
            .build()
        val okHttpClient = OkHttpClient()
        // enqueue returns at once, and the callback runs later on OkHttp's dispatcher thread, so
        // the method itself never sets triggerMode.
        okHttpClient.newCall(request).enqueue(object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                // A failed call still counts as answered, with mode 0, so the polling loop can
                // finish instead of timing out.
                triggerMode = 0
                Log.i("SqlProcess", "...get post response error")
            }

            override fun onResponse(call: Call, response: Response) {
                if(response.isSuccessful) {
                    val responseMsg = response.body?.string() ?: ""
                    when {
                        (responseMsg == "") -> {
                            triggerMode = 0
                            Log.i("SqlProcess", "responseMsg: error")
                        }
                        responseMsg.contains("YES") -> {
                            // For example, "YES|Mode:3|reportTimes:150" splits into
                            // ["YES","Mode:3","reportTimes:150"]. The mode part gives ["Mode","3"]
                            // and the times part gives ["reportTimes","150"], and since 150 >=
                            // 100, triggerMode becomes 3. With "Mode:-2", or with
                            // "reportTimes:50", it becomes 0.
                            val msgList = responseMsg.split("|")
                            if(msgList.size>=3) {
                                val mode = msgList[1].split(":")
                                val times = msgList[2].split(":")
                                // The && chain short-circuits, so times[1].toInt() runs only when
                                // both parts have the expected labels. A non-numeric number makes
                                // toInt throw inside the callback, and triggerMode keeps its
                                // previous value.
                                if (mode.size==2 && times.size==2 && mode[0].contains("Mode") && times[0].contains("reportTimes") && times[1].toInt()>=100)
                                    triggerMode = if (mode[1].toInt() > 0) mode[1].toInt() else 0
                                else
                                    triggerMode = 0
                            } else triggerMode = 0
                        }
                        responseMsg.contains("") -> triggerMode = 0
                        else -> triggerMode = 0
                    }
                } else triggerMode = 0
            }
        })
    }

    /**
     * Sets Definition.newAppVersion only when the trimmed body parses as a Float. On failure, or
     * on an unparsable body, the value the caller set stays in place.
     */
    private fun appVersionCheck(model: String) {
        val MEDIA_TYPE = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0).toMediaType()
        val requestMessage = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0)
        val request = Request.Builder()
            .post(requestMessage.toRequestBody(MEDIA_TYPE))
            .url(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))
            .build()
        val okHttpClient = OkHttpClient()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.i("SqlProcess", "...get post response error")
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val responseMsg = response.body?.string() ?: ""
                    // For example, a body of " 2.5\n" trims to "2.5" and stores 2.5f.
                    responseMsg.trim().toFloatOrNull()?.let { Definition.newAppVersion = it }
                }
            }
        })
    }

    /**
     * Works the same way as appVersionCheck, but writes the result into Definition.newEspVersion.
     */
    private fun espVersionCheck(model: String) {
        val MEDIA_TYPE = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0).toMediaType()
        val requestMessage = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0)
        val request = Request.Builder()
            .post(requestMessage.toRequestBody(MEDIA_TYPE))
            .url(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))
            .build()
        val okHttpClient = OkHttpClient()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.i("SqlProcess", "...get post response error")
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val responseMsg = response.body?.string() ?: ""
                    responseMsg.trim().toFloatOrNull()?.let { Definition.newEspVersion = it }
                }
            }
        })
    }

    /**
     * Returns "mode|appVersion|espVersion", for example "3|2.5|1.1", or "" when the three answers
     * do not all arrive within about two seconds (10 × 200 ms). A version of 0 or below never
     * counts as arrived.
     */
    fun sqlNewVersionAutoCheck(model: String, type: Int) : String {
        try {
            // Resetting before the requests start keeps values left from an earlier call from
            // satisfying the loop at once.
            Definition.newAppVersion = -1f
            Definition.newEspVersion = -1f
            triggerMode = -1
            blackMacTriggeredCheck()
            appVersionCheck(model)
            espVersionCheck(model)
            repeat(10) {
                // Blocks the calling thread for up to two seconds in total.
                Thread.sleep(200)
                if(Definition.newAppVersion>0f &&
                    Definition.newEspVersion>0f &&
                    triggerMode>=0) {
                    // Sent only on success. Its getLocalInfo step fetches a page synchronously
                    // before the report is queued.
                    sqlProcessReportLocalInfo()
                    return "" + triggerMode + "|" + Definition.newAppVersion + "|" + Definition.newEspVersion
                }
            }
        } catch (e: Exception) {
            // Catches InterruptedException from sleep and anything thrown while building the
            // report; both end in the "" result.
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Returns the app version once it is above 0, or 0f after about two seconds without one.
     */
    fun sqlProcessVersionCheckInMain() : Float {
        try {
            Definition.newAppVersion = -1f
            appVersionCheck("")
            repeat(10) {
                Thread.sleep(200)
                if(Definition.newAppVersion>0)
                    return Definition.newAppVersion
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0f
    }

    fun sqlProcessReportBlackMac() {
        // For example, "Europe/Paris France". getLocalInfo always returns a string that contains
        // "|", so the branch below is taken.
        var location = TimeZone.getDefault().id + " " + Locale.getDefault().displayCountry
        val localPublicInfo = getLocalInfo().split("|")
        val country: String
        if(localPublicInfo.size>=2) {
            // getLocalInfo returns "ip|country", so the IP text goes into country and the second
            // field is appended to location.
            country = localPublicInfo[0]
            location += " " + localPublicInfo[1]
        } else
            country = Locale.getDefault().language
        val MEDIA_TYPE = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0).toMediaType()
        val postMessage: String =
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    Definition.localHardwareMac +
                    cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    country +
                    cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    location +
                    cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    Definition.localHardwareTriggerMode
        val request= Request.Builder()
            .post(postMessage.toRequestBody(MEDIA_TYPE))
            .url(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))
            .build()
        val okHttpClient = OkHttpClient()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.i("SqlProcess", "...get post response error")
            }

            override fun onResponse(call: Call, response: Response) {
                // The reply is closed unread, which releases the connection. Nothing is done with
                // the server's answer.
                response.close()
            }
        })
    }

    private fun sqlProcessReportLocalInfo() {
        // Built the same way as in sqlProcessReportBlackMac, but joined with "-", for example
        // "Europe/Paris-France-<second field>".
        var location = TimeZone.getDefault().id + "-" + Locale.getDefault().displayCountry
        val localPublicInfo = getLocalInfo().split("|")
        val country: String
        if(localPublicInfo.size>=2) {
            // As in sqlProcessReportBlackMac, the first field of getLocalInfo (the IP text) is
            // used as country.
            country = localPublicInfo[0]
            location += "-" + localPublicInfo[1]
        } else
            country = Locale.getDefault().language
        val postMessage: String =
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    country +
                    cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    Definition.localHardwareMac +
                    cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    Definition.localInfoAppMac +
                    cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    location +
                    cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    "Android-${Build.VERSION.RELEASE}-${Build.MANUFACTURER}-${Build.MODEL}"+
                    cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    "Vigo Works for Android" +
                    cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    "" +
                    cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    Definition.localHardwareVersion +
                    cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    Definition.localHardwarePreSavedId +
                    cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) +
                    Definition.localHardwareTriggerMode
        val MEDIA_TYPE = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0).toMediaType()
        val request = Request.Builder()
            .post(postMessage.toRequestBody(MEDIA_TYPE))
            .url(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))
            .build()
        val okHttpClient = OkHttpClient()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.i("SqlProcess", "...get post response error")
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    /**
     * Returns "ip|country". An empty page gives "|", because both start empty.
     */
    private fun getLocalInfo() : String {
        var ip =""
        var country = ""
        try {
            val html = getPublicHtml()
            if (html.length <= 0) {
                return "$ip|$country"
            }
            //解析
            val info = html.split("")
            ip = if (info.size < 4) "0.0.0.0" else ""
            var ipFind = 0
            var publicIPFind = ""
            country = ""
            for (it in info) {
                when {
                    it.contains("") -> {
                        // Takes the text after the first "=". A piece with no "=" throws an index
                        // exception, which is not one of the types caught below and reaches the
                        // caller.
                        publicIPFind = it.split("=")[1]
                        ipFind += 1
                    }
                    it.contains("") -> {
                        ip = it.split("=")[1]
                        ipFind += 1
                    }
                }
                // Stops scanning once two matches have been counted.
                if (ipFind >= 2) {
                    break
                }
            }
            info[0].substring(info[0].indexOf("")).split("")[0].split("").let {
                country = it[1].replace(" ", "")
            }
            ip = if(publicIPFind=="") {
                if (ip == "") "0.0.0.0" else ip
            } else {
                publicIPFind
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return "$ip|$country"
    }

    /**
     * Returns the page body on HTTP 200, or "" on any other status or on a caught URL or I/O
     * error.
     */
    private fun getPublicHtml(): String {
        try {
            val pageUrl = URL("https://whois.pconline.com.cn/")
            val connection = pageUrl.openConnection() as HttpURLConnection
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val inStream = connection.inputStream
                val reader = BufferedReader(InputStreamReader(inStream, ""))
                var line: String? = null
                val buffer = StringBuilder()
                while (reader.readLine()?.also { line = it } != null) {
                    // Each line is trimmed and appended with no separator, so the whole page
                    // becomes one line of text.
                    buffer.append("$line".trimIndent())
                    // Reading stops at the first line that contains "</html>", even if more data
                    // follows.
                    if (line!!.contains("</html>")) {
                        break
                    }
                }
                inStream.close()
                return buffer.toString()
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return ""
    }


}
