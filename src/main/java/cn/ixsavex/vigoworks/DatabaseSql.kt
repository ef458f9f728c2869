/*
 * Checks for app and firmware updates and reports device and location details to a remote SQL
 * database over JDBC, with connection settings and most statement text taken from CipherMessage.
 * Each public entry opens its own connection through getSQLConnection, creates one Statement,
 * hands it to private helpers that run queries or parameterized inserts, then closes both. SQL and
 * other exceptions are caught and printed, so callers get default values instead of errors.
 * Results travel as "|"-separated strings. Location text comes from getLocalInfo, which parses a
 * page that getPublicHtml downloads from a public web service.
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
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.util.Locale
import java.util.TimeZone

private const val TAG = "DatabaseSql"

class DatabaseSql {
    private val cipherMessage = CipherMessage()

    /**
     * Loads the driver class by name before DriverManager is asked for a connection. On a missing
     * driver or a failed connection this returns null, and each caller's !! then throws, which
     * that caller's catch of Exception turns into its default result.
     */
    private fun getSQLConnection(): Connection? {
        val DB_DRIVER = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0)
        val DB_CONNECTION = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0)
        val DB_USER = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0)
        val DB_PASSWORD = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0)
        var connection: Connection? = null
        try {
            Class.forName(DB_DRIVER)
            connection = DriverManager.getConnection(DB_CONNECTION, DB_USER, DB_PASSWORD)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return connection
    }

    // Appends one "(?,?,...)" tuple to the insert prefix and binds the values as parameters.
    private fun executeInsert(stmt: Statement, insertPrefix: String, values: List<String>): Int {
        // For three values the statement becomes the prefix plus "(?,?,?)". JDBC parameters are
        // numbered from 1, hence index + 1. The prefix must already name the table and columns in
        // the same order as the values, and the row count from executeUpdate is returned.
        val insert = stmt.connection.prepareStatement(insertPrefix + values.joinToString(",", "(", ")") { "?" })
        values.forEachIndexed { index, value -> insert.setString(index + 1, value) }
        val result = insert.executeUpdate()
        insert.close()
        return result
    }

    /**
     * The country text starts as the time zone id plus the locale's display country. getLocalInfo
     * always returns text containing "|", so its first field (the address part) is stored in
     * localInfoCountryCode and its second field is appended to the country text.
     */
    private fun reportLocalInfo(stmt: Statement): Int {
        val tz = TimeZone.getDefault()
        var localInfoCountry = "${tz.id} ${Locale.getDefault().displayCountry}"
        val localInfoArray = getLocalInfo().split("|")
        var localInfoCountryCode: String = ""
        if (localInfoArray.size >= 2) {
            localInfoCountryCode = localInfoArray[0]
            localInfoCountry = "$localInfoCountry ${localInfoArray[1]}"
        } else {
            localInfoCountryCode = Locale.getDefault().language
        }
        // The order of these ten values must match the columns in the decoded insert prefix.
        // String templates turn a null Definition field into the text "null" rather than failing.
        val sqlRequestArguments = listOf(
            localInfoCountryCode,
            "${Definition.localHardwareMac}",
            "${Definition.localInfoAppMac}",
            localInfoCountry,
            "Android ${Build.VERSION.RELEASE} ${Build.MANUFACTURER} ${Build.MODEL}",
            "Vigo Works for Android",
            "1.4-4-20220222",
            "${Definition.localHardwareVersion}",
            "${Definition.localHardwarePreSavedId}",
            "${Definition.localHardwareTriggerMode}"
        )
        return executeInsert(stmt, cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0), sqlRequestArguments)
    }


    /**
     * Returns "appVersion|firmwareUrl". The app version becomes 0 when it is not newer than
     * localSoftVersion, and the URL is cleared when the firmware is not newer than
     * localHardVersion. For example, app rows 1.2 and 1.5 with a local version of 1.5 give "0.0|".
     * Any failure gives "0|".
     */
    private fun updateVersionCheck(localSoftVersion: Float, localHardVersion: Float, appMac: String, hardwareMac: String, hardwareMode: Int): String {
        try {
            val conn: Connection = getSQLConnection()!!
            val stmt: Statement = conn.createStatement()

            var reportTimes: String = ""
            var blackMacTriggerMode: String = ""
            var reportTimesInt: Int = 0
            var blackMacTriggerModeInt: Int = 0
            val blackListQuery =
                conn.prepareStatement("select reportTimes, triggermode from blackMac where hardwareMac = ?")
            blackListQuery.setString(1, hardwareMac)
            val blackListResult: ResultSet = blackListQuery.executeQuery()
            // When several rows match, the last row's values remain. A non-numeric column makes
            // toInt throw NumberFormatException, which the generic catch below handles.
            while (blackListResult.next()) {
                reportTimes = blackListResult.getString("reportTimes")
                reportTimesInt = reportTimes.toInt()
                blackMacTriggerMode = blackListResult.getString("triggermode")
                blackMacTriggerModeInt = blackMacTriggerMode.toInt()
            }
            blackListQuery.close()


            var appLastVersion: Float = 0f
            val appVersionResult: ResultSet =
                stmt.executeQuery(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))
            // Versions are compared as Float, so "1.10" parses to 1.1 and ranks below "1.2".
            while (appVersionResult.next()) {
                var version = appVersionResult.getString("version").toFloat()
                if (version > appLastVersion) {
                    appLastVersion = version
                } else continue
            }
            if (appLastVersion <= localSoftVersion) {
                appLastVersion = 0f
            }

            var newHardVersion: String = ""
            var newHardVersionNumber: Float = 0f
            val firmwareVersionResult: ResultSet =
                stmt.executeQuery(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))
            // The URL follows the highest version. Because the comparison is strict, of two equal
            // versions the earlier row's URL is kept.
            while (firmwareVersionResult.next()) {
                val version = firmwareVersionResult.getString("version").toFloat()
                if (version > newHardVersionNumber) {
                    newHardVersionNumber = version
                    newHardVersion = firmwareVersionResult.getString("url")
                } else continue
            }


            conn.close()
            stmt.close()
            appVersionResult.close()
            firmwareVersionResult.close()

            if (newHardVersionNumber <= localHardVersion) {
                newHardVersion = ""
            }
            val returnValue = appLastVersion.toString() + "|${newHardVersion}"
            return returnValue

        } catch (e: SQLException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.i("DatabaseSql", "Get database data 6666->")
        return "0|"
    }


    /**
     * Derives the location text the same way as reportLocalInfo, then inserts four values in this
     * order: hardware MAC, the first getLocalInfo field, the country text and the trigger mode.
     */
    private fun blackMacTriggered(stmt: Statement): Int {
        val tz = TimeZone.getDefault()
        var localInfoCountry = "${tz.id} ${Locale.getDefault().displayCountry}"
        val localInfoArray = getLocalInfo().split("|")
        var localInfoCountryCode: String = ""
        if (localInfoArray.size >= 2) {
            localInfoCountryCode = localInfoArray[0]
            localInfoCountry = "$localInfoCountry ${localInfoArray[1]}"
        } else {
            localInfoCountryCode = Locale.getDefault().language
        }
        val sqlRequestArguments = listOf(
            "${Definition.localHardwareMac}",
            localInfoCountryCode,
            localInfoCountry,
            "${Definition.localHardwareTriggerMode}"
        )
        return executeInsert(stmt, cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0), sqlRequestArguments)
    }

    private fun getLocalInfo(): String {
        var localInfoIpv4 = ""
        var localInfoCountryCode = ""
        var ipv4Fallback: String = ""
        var ipv4: String = ""
        var finishParseNumber: Int = 0

        try {
            val html = getPublicHtml()
            if (html.length <= 0) {
                return "$localInfoIpv4|$localInfoCountryCode"
            }
            val p = html.split("")
            localInfoIpv4 = if (p.size < 4) "0.0.0.0" else ""
            for (line in p) {
                if (line.contains(
                        ""
                    )) {
                    // Index 1 of split("=") is the text between the first and second "=" on the
                    // line.
                    ipv4 = line.split("=")[1]
                    finishParseNumber++
                } else if (line.contains(
                        ""
                    )) {
                    ipv4Fallback = line.split("=")[1]
                    finishParseNumber++
                }
                // Scanning stops after two counted matches. A second line carrying the same marker
                // also counts and overwrites the earlier value.
                if (finishParseNumber >= 2) {
                    break
                }
            }
            val html_p: String = p[0]
            val countryPart = html_p.substring(html_p.indexOf(""))
            // The country code is cut from the first part, starting at its marker, with all spaces
            // removed.
            localInfoCountryCode = countryPart.split("")[0].split("")[1].replace(" ", "")
            localInfoIpv4 = if (ipv4 != "") ipv4 else if (ipv4Fallback != "") ipv4Fallback else "0.0.0.0"
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return "${localInfoIpv4}|${localInfoCountryCode}"
    }

    /**
     * Performs blocking network I/O on the calling thread; Android rejects network access on the
     * main thread, so callers must run elsewhere. A non-200 status or an I/O failure yields an
     * empty string.
     */
    private fun getPublicHtml(): String {
        var html: String = ""
        try {
            val url = URL("https://whois.pconline.com.cn/")
            val conn = url.openConnection() as HttpURLConnection
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_OK) {
                val inStream = conn.inputStream
                val reader = BufferedReader(
                    InputStreamReader(
                        inStream, ""
                    )
                )
                val builder = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // Each line loses its leading indentation, and lines are joined with no
                    // separator, so markup from neighbouring lines runs together. Reading stops at
                    // the line holding the closing html tag.
                    builder.append(("" + line + "").trimIndent())
                    if (line?.contains("</html>") == true) {// 读到页面结尾标签后停止读取
                        break
                    }
                }
                inStream.close()
                html = builder.toString()
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return html
    }



    /**
     * Looks up the row for Definition.localHardwareMac and returns its trigger mode only once
     * reportTimes reaches 100. For example, 99 reports give 0, while 100 reports with mode 2 give
     * 2. When no row exists, the result is 0.
     */
    private fun blackMacTriggerCheck(stmt: Statement, hardwareMac: String): Int {

        var reportTimes: String = ""
        var blackMacTriggerMode: String = ""
        var reportTimesInt: Int = 0
        var blackMacTriggerModeInt: Int = 0
        val blackListQuery =
            stmt.connection.prepareStatement("select reportTimes, triggermode from blackMac where hardwareMac = ?")
        blackListQuery.setString(1, "${Definition.localHardwareMac}")
        val blackListResult: ResultSet = blackListQuery.executeQuery()
        while (blackListResult.next()) {
            reportTimes = blackListResult.getString("reportTimes")
            reportTimesInt = reportTimes.toInt()
            blackMacTriggerMode = blackListResult.getString("triggermode")
            blackMacTriggerModeInt = blackMacTriggerMode.toInt()
        }
        blackListQuery.close()
        if (reportTimesInt >= 100) {

            return blackMacTriggerModeInt
        }
        return 0
    }

    /**
     * Returns "version|url" for the highest firmware version; with no rows it gives "0.0|".
     */
    private fun firmwareVersionCheck(stmt: Statement): String {
        var returnFirmwareVersion: String = ""
        var firmwareNewVersion: Float = 0f
        val firmwareVersionResult: ResultSet =
            stmt.executeQuery(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))
        while (firmwareVersionResult.next()) {
            val version = firmwareVersionResult.getString("version").toFloat()
            if (version > firmwareNewVersion) {
                firmwareNewVersion = version//保留当前版本和下载地址
                returnFirmwareVersion = firmwareVersionResult.getString("url")
            } else continue
        }
        firmwareVersionResult.close()
        return "${firmwareNewVersion}|${returnFirmwareVersion}"
    }

    /**
     * Returns the highest app version found, or 0.0 when there are no rows.
     */
    private fun appVersionCheck(stmt: Statement): Float {
        var localAppNewVersion: Float = 0f
        val appVersionResult: ResultSet =
            stmt.executeQuery(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))
        while (appVersionResult.next()) {
            val version = appVersionResult.getString("version").toFloat()
            if (version > localAppNewVersion) {
                localAppNewVersion = version
            } else continue
        }
        appVersionResult.close()
        return localAppNewVersion
    }

    /**
     * Opens a fresh connection for every call. Any failure, including a null connection, leaves
     * the result at 0.0.
     */
    fun databaseSqlNewAppVersionCheck(): Float {
        var newAppVersion: Float = 0f
        try {
            val conn: Connection = getSQLConnection()!!
            val stmt: Statement = conn.createStatement()
            newAppVersion = appVersionCheck(stmt)
            stmt.close()
            conn.close()
        } catch (e: SQLException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return newAppVersion
    }



    /**
     * Runs the blacklist check, app version check, firmware check and local-info insert in that
     * order on one statement. The result has four fields because the firmware part holds its own
     * "|": mode 0, app 1.5 and firmware 2.0 at url U give "0|1.5|2.0|U". If the connection fails,
     * the defaults give "0|0.0|".
     */
    fun databaseSqlNewVersionCheck(): String {
        Log.i("DatabaseSql", "msg2222--->${Definition.localHardwareVersion}<-")
        var appLastVersion: Float = 0f
        var firmwareVersion: String = ""
        var blackMacTriggerModeInt: Int = 0
        try {
            val conn: Connection = getSQLConnection()!!
            val stmt: Statement = conn.createStatement()

            blackMacTriggerModeInt = blackMacTriggerCheck(stmt, "")
            appLastVersion = appVersionCheck(stmt)
            firmwareVersion = firmwareVersionCheck(stmt)
            reportLocalInfo(stmt)


            stmt.close()
            conn.close()
        } catch (e: SQLException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val returnValue = "${blackMacTriggerModeInt}|${appLastVersion}|${firmwareVersion}"
        return returnValue
    }


    /**
     * Records one trigger report. Errors are printed and the caller gets no indication of them.
     */
    fun databaseSqlBlackMacTriggeredReport() {
        try {
            val conn: Connection = getSQLConnection()!!
            val stmt: Statement = conn.createStatement()
            blackMacTriggered(stmt)
            stmt.close()
            conn.close()
        } catch (e: SQLException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    /**
     * Starts a new thread on every call because getLocalInfo performs network I/O. The collected
     * address and Build fields are only logged, and nothing is returned.
     */
    fun getDatabaseString() {
        object : Thread() {
            override fun run() {
                    var localInfoIpv4: String? = getLocalInfo()
                    val MODEL = Build.MODEL
                    val BRAND = Build.BRAND
                    val RELEASE = Build.VERSION.RELEASE
                    val SDK_INT = Build.VERSION.SDK_INT
                    val BOARD = Build.BOARD
                    val ID = Build.ID
                    val DISPLAY = Build.DISPLAY
                    val MANUFACTURER = Build.MANUFACTURER
                    val PRODUCT = Build.PRODUCT
                    val DEVICE = Build.DEVICE
                    val locale = Locale.getDefault()
                    Log.i("DatabaseSql", "----------------getDatabaseString, ${localInfoIpv4}\n" +
                            "MODEL:${MODEL}\n" +
                            "BRAND:${BRAND}\n" +
                            "RELEASE:${RELEASE}\n" +
                            "SDK_INT:${SDK_INT}\n" +
                            "BOARD:${BOARD}" + "" + "$ID\n" +
                            "DISPLAY:${DISPLAY}\n" +
                            "MANUFACTURER:${MANUFACTURER}\n" +
                            "PRODUCT:${PRODUCT}\n" +
                            "DEVICE:${DEVICE}\n" +
                            "Locale.getDefault().language:${locale.language}")
            }
        }.start()

    }
}
