package app.core

import org.json.JSONObject

/** Respons mentah dari server (tanpa menafsirkan makna response-nya). */
data class RawResponse(val status: Int, val json: JSONObject?)
