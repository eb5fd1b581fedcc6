package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Points the lookup at the DNS server of the device's active network, over TCP.
 * Where the device names none, the lookup keeps the resolver it has.
 */
fun Lookup.prepare(context: Context) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val server = cm.activeNetwork?.let { cm.getLinkProperties(it) }?.dnsServers?.firstOrNull() ?: return
    setResolver(SimpleResolver(server).apply { tcp = true })
}
