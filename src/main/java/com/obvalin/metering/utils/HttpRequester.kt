/*
 * Fetches a URL with a plain HTTP GET and returns the response body as one string, or an empty
 * string if anything fails. The stream and the connection are released in the finally block
 * whether or not reading succeeded.
 */
package com.obvalin.metering.utils

import com.obvalin.utility.Log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class HttpRequester {
    fun getJSONFromUrl(stringUrl: String?): String {
        var result = ""
        var httpURLConnection: HttpURLConnection? = null
        var inputStream: InputStream? = null

        try {
            // HTTP Get
            val url = URL(stringUrl)
            httpURLConnection = url.openConnection() as HttpURLConnection
            inputStream = BufferedInputStream(httpURLConnection.inputStream)

            // Convert response to string
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"), 8)
            val sb = StringBuilder()

            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // trimIndent on one line plus a newline strips the leading whitespace and the
                // newline. Lines are therefore joined with no separator and blank lines vanish,
                // e.g. "  {" then "  }" gives "{}".
                sb.append((line + "\n").trimIndent())
            }

            result = sb.toString()
            inputStream.close()
            Log.i("json", "==$result")
        } catch (e: Exception) {
            // A null or malformed URL, an HTTP error status that makes getInputStream throw, or a
            // read failure all end here, and result stays empty.
            Log.e("Buffer Error", "Error parsing result $e")
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
                Log.e("Buffer Error", "Error closing stream $e")
            }
            httpURLConnection?.disconnect()
        }

        return result
    }

}
