package com.cylerex

import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.reactivex.Flowable
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The first item of a flow whose results are delivered on the (paused) main looper.
 */
fun <T> Flowable<T>.awaitFirst(): T {
    val subscriber = test()
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    // Idling the paused main looper delivers items posted to it. The 5 ms sleep gives background
    // threads time, and the loop stops on an item, an error or 10 s.
    while (subscriber.values().isEmpty() && subscriber.errors().isEmpty() && System.nanoTime() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    subscriber.assertNoErrors()
    return subscriber.values().firstOrNull() ?: throw AssertionError("no item within 10 s")
}

/**
 * Remote config as the app would receive it; replaces what an earlier test gave.
 */
fun remoteConfig(vararg values: Pair<String, Any>) {
    // Defaults have source DEFAULT, not STATIC, so remoteValue returns them. Each call replaces
    // the whole set of earlier defaults.
    FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(*values))
}
