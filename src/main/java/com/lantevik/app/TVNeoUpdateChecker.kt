/*
 * Fetches a fixed JSON release manifest and returns a TVNeoUpdateInfo only when it names a newer,
 * well-formed release; every other outcome is null. checkIfAvailable reads and writes throttle
 * state in private shared preferences, while recordPrompt stores which version was offered and
 * when, which later checks use to hold back repeat offers.
 */
package com.lantevik.app

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object TVNeoUpdateChecker {
    private const val PREFS = "tvneo_updates"

    private const val KEY_LAST_SUCCESSFUL_CHECK = "last_successful_check"

    private const val KEY_LAST_PROMPT_TIME = "last_prompt_time"

    private const val KEY_LAST_PROMPT_CODE = "last_prompt_code"



    /**
     * Runs on Dispatchers.IO; returns null when throttled, on any network, parse or validation
     * failure, or when nothing newer is listed.
     */
    suspend fun checkIfAvailable(context: Context): TVNeoUpdateInfo? {

        return withContext(Dispatchers.IO) {

            val prefs =

                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)



            val now =

                System.currentTimeMillis()



            val lastSuccessfulCheck =

                prefs.getLong(KEY_LAST_SUCCESSFUL_CHECK, 0L)



            // A stored 0 means no check has succeeded yet, so the first call reaches the network;
            // later calls inside CHECK_INTERVAL_MS return null without making a request.
            if (

                lastSuccessfulCheck > 0L &&

                now - lastSuccessfulCheck <

                CHECK_INTERVAL_MS

            ) {

                return@withContext null

            }



            val connection =

                URL(

                    "https://updates.example/releases/android-latest.json"

                ).openConnection() as HttpURLConnection



            connection.requestMethod = "GET"

            connection.connectTimeout = 4000

            connection.readTimeout = 4000

            // With redirects off, a 3xx reply fails the status test below, so only this host's own
            // response is parsed.
            connection.instanceFollowRedirects = false



            connection.setRequestProperty(

                "Accept",

                "application/json"

            )



            connection.setRequestProperty(

                "User-Agent",

                "TVNEO-Android/1.1.27"

            )



            try {

                if (connection.responseCode != 200) {

                    return@withContext null

                }



                val rawBody =

                    connection.inputStream.bufferedReader(

                        Charsets.UTF_8

                    ).use { reader ->

                        reader.readText()

                    }



                // Tested only after the whole body has been read, and it counts characters, not
                // bytes.
                if (rawBody.length > 128000) {

                    return@withContext null

                }



                val json = JSONObject(rawBody)



                // optInt gives 0 for a missing field, so a manifest without schemaVersion is
                // rejected.
                if (json.optInt("schemaVersion") != 1) {

                    return@withContext null

                }



                if (

                    json.optString(

                        "packageName"

                    ) != "com.lantevik.app"

                ) {

                    return@withContext null

                }



                // Normalising lets a digest written in upper case or in colon-separated form match
                // the lowercase constant.
                val signerSha256 =

                    json.optString("signerSha256")

                        .lowercase()

                        .replace(":", "")



                if (

                    signerSha256 !=

                    "fd6ff0db32ca214f20a90d1c9d0644835ac48043730d6783deae56caa4fd4ac6"

                ) {

                    return@withContext null

                }



                val latestVersionCode =

                    json.optInt(

                        "versionCode",

                        -1

                    )



                // A missing or non-numeric versionCode gives -1; any code up to 30 means nothing
                // newer, so 30 returns null and 31 continues.
                if (

                    latestVersionCode <= 0 ||

                    latestVersionCode <=

                    30

                ) {

                    // Only this branch and the two later ones store the check time; earlier
                    // rejections leave it unchanged, so a bad or unreachable manifest is retried
                    // on the next call.
                    prefs.edit()

                        .putLong(

                            KEY_LAST_SUCCESSFUL_CHECK,

                            now

                        )

                        .apply()



                    return@withContext null

                }



                val downloadUrl =

                    json.optString(

                        "downloadUrl"

                    )



                val downloadUri =

                    Uri.parse(downloadUrl)



                if (

                    downloadUri.scheme != "https" ||

                    downloadUri.host !=

                    "updates.example" ||

                    !(downloadUri.path ?: "")

                        .startsWith("/downloads/")

                ) {

                    return@withContext null

                }



                val sha256 =

                    json.optString("sha256")

                        .lowercase()



                // Requires exactly 64 lowercase hex digits, the hex length of a SHA-256 digest.
                if (

                    !sha256.matches(

                        Regex("^[0-9a-f]{64}$")

                    )

                ) {

                    return@withContext null

                }



                val lastPromptCode =

                    prefs.getInt(

                        KEY_LAST_PROMPT_CODE,

                        -1

                    )

                val lastPromptTime =

                    prefs.getLong(

                        KEY_LAST_PROMPT_TIME,

                        0L

                    )



                // Holds back the version last stored by recordPrompt until PROMPT_INTERVAL_MS
                // after that prompt; a different versionCode, or the default -1 when nothing was
                // recorded, is offered at once.
                if (

                    lastPromptCode == latestVersionCode &&

                    now - lastPromptTime <

                    PROMPT_INTERVAL_MS

                ) {

                    prefs.edit()

                        .putLong(

                            KEY_LAST_SUCCESSFUL_CHECK,

                            now

                        )

                        .apply()



                    return@withContext null

                }



                // Stamped before returning, so an offered update also starts a new check window.
                prefs.edit()

                    .putLong(

                        KEY_LAST_SUCCESSFUL_CHECK,

                        now

                    )

                    .apply()



                TVNeoUpdateInfo(

                    version =

                        json.optString(

                            "version"

                        ),

                    versionCode =

                        latestVersionCode,

                    downloadUrl =

                        downloadUrl,

                    sha256 =

                        sha256,

                    mandatory =

                        json.optBoolean(

                            "mandatory",

                            false

                        )

                )

            } catch (e: Exception) {

                // Any exception, JSON parse errors included, becomes null; the finally block still
                // disconnects.
                null

            } finally {

                connection.disconnect()

            }

        }

    }



    /**
     * Writes the version code and the current time in one edit; call it once an offer has been
     * shown so checkIfAvailable can hold that version back.
     */
    fun recordPrompt(

        context: Context,

        versionCode: Int

    ) {

        context.getSharedPreferences(

            PREFS,

            Context.MODE_PRIVATE

        ).edit()

            .putInt(

                KEY_LAST_PROMPT_CODE,

                versionCode

            )

            .putLong(

                KEY_LAST_PROMPT_TIME,

                System.currentTimeMillis()

            )

            .apply()

    }

}
