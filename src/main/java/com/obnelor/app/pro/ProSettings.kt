package com.obnelor.app.pro

// Recording defaults that ProCrypto stores in a container's header.
class ProSettings(
    val segmentDurationSeconds: Int,
    val strictVerification: Boolean
)
