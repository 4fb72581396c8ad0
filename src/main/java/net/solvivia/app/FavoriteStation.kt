package net.solvivia.app

import org.json.JSONObject

/** A favourite station kept on the device, with the keys that favorites.add receives. */
data class FavoriteStation(val stopId: String, val name: String, val lat: Double, val lon: Double) {
    fun toJson(): JSONObject = JSONObject()
        .put("stop_id", stopId)
        .put("name", name)
        .put("lat", lat)
        .put("lon", lon)

    companion object {
        fun fromJson(json: JSONObject): FavoriteStation = FavoriteStation(
            json.getString("stop_id"),
            json.getString("name"),
            json.getDouble("lat"),
            json.getDouble("lon"),
        )
    }
}
