/*
 * Defines string tags naming where a translation came from; Trans.Result.source defaults to
 * UNKNOWN.
 */
package com.cylerex.tengine

const val UNKNOWN = "unknown"

/**
 * 仓库
 */
const val STORE = "store"

/**
 * 离线
 */
const val OFFLINE = "offline"

/**
 * Server
 */
const val SERVER = "server"


const val GOOGLE = "google"
const val MICROSOFT = "microsoft"


const val GOOGLE_FREE = "google_free"
const val MICROSOFT_FREE = "microsoft_free"

const val YANDEX = "yandex"
