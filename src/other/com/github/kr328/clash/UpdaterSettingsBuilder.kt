/*
 * Builds the override settings screen on the given preference screen, in a fixed order: a general
 * category, then a DNS category. Each row binds to one property of the ConfigurationOverride or of
 * its nested externalControllerCors, app, dns and dns.fallbackFilter objects. Every boolean row
 * uses the caller's booleanValues and booleanTitles, paired by index. Each DNS row after the
 * strategy row receives one shared list, and the strategy row's change listener is fired once at
 * the end, after all those rows exist.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.`ConfigurationOverride$App`
import com.github.kr328.clash.core.model.`ConfigurationOverride$Dns`
import com.github.kr328.clash.core.model.`ConfigurationOverride$DnsEnhancedMode`
import com.github.kr328.clash.core.model.`ConfigurationOverride$DnsFallbackFilter`
import com.github.kr328.clash.core.model.`ConfigurationOverride$ExternalControllerCors`
import com.github.kr328.clash.core.model.`ConfigurationOverride$FilterMode`
import com.github.kr328.clash.core.model.`LogMessage$Level`
import com.github.kr328.clash.core.model.`TunnelState$Mode`
import com.github.kr328.clash.design.`NetworkSettingsDesign$screen$1$1`
import com.github.kr328.clash.design.`NetworkSettingsDesign$screen$1$2`
import com.github.kr328.clash.design.`OverrideSettingsDesign$$ExternalSyntheticLambda1`
import com.github.kr328.clash.design.`OverrideSettingsDesign$screen$1$39`
import com.github.kr328.clash.design.`ProfilesDesign$patchProfiles$2$1`
import com.github.kr328.clash.design.preference.CategoryKt
import com.github.kr328.clash.design.preference.EditableTextKt
import com.github.kr328.clash.design.preference.`NullableTextAdapter$Companion`
import com.github.kr328.clash.design.preference.`ScreenKt$preferenceScreen$impl$1`
import com.google.android.gms.internal.mlkit_vision_barcode.zzqt
import com.google.android.gms.internal.mlkit_vision_barcode.zzqu
import com.google.android.gms.internal.mlkit_vision_barcode.zzqw
import xyz.caihongyun.app.R

// Fills the override settings screen: general options first, then DNS
class UpdaterSettingsBuilder(
    val configuration: ConfigurationOverride,
    val booleanValues: Array<Boolean?>,
    val booleanTitles: Array<Int>,
) : Function1<`ScreenKt$preferenceScreen$impl$1`, Unit> {
    /**
     * Invoked once per screen build. The call order sets the row order seen on screen, so moving a
     * call moves its row.
     */
    override fun invoke(screen: `ScreenKt$preferenceScreen$impl$1`) {
        CategoryKt.category(screen, R.string.general)
        // Each reference object gets an owner class, the receiver instance, the property name and
        // its getter signature; the name and signature must match the real property.
        val httpPort = `NetworkSettingsDesign$screen$1$1`(0, 16, ConfigurationOverride::class.java, configuration, "httpPort", "getHttpPort()Ljava/lang/Integer;")
        // One Port adapter serves all five port rows; text rows below use the String adapter.
        val port = `NullableTextAdapter$Companion`.Port
        EditableTextKt.`editableText$default`(screen, httpPort, port, R.string.http_port, R.string.disabled, null, 72)
        EditableTextKt.`editableText$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 22, ConfigurationOverride::class.java, configuration, "socksPort", "getSocksPort()Ljava/lang/Integer;"), port, R.string.socks_port, R.string.disabled, null, 72)
        EditableTextKt.`editableText$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 28, ConfigurationOverride::class.java, configuration, "redirectPort", "getRedirectPort()Ljava/lang/Integer;"), port, R.string.redirect_port, R.string.disabled, null, 72)
        EditableTextKt.`editableText$default`(screen, `ProfilesDesign$patchProfiles$2$1`(0, 5, ConfigurationOverride::class.java, configuration, "tproxyPort", "getTproxyPort()Ljava/lang/Integer;"), port, R.string.tproxy_port, R.string.disabled, null, 72)
        EditableTextKt.`editableText$default`(screen, `ProfilesDesign$patchProfiles$2$1`(0, 6, ConfigurationOverride::class.java, configuration, "mixedPort", "getMixedPort()Ljava/lang/Integer;"), port, R.string.mixed_port, R.string.disabled, null, 72)
        // The authentication row edits a list of strings rather than a single value.
        zzqt.`editableTextList$default`(screen, `ProfilesDesign$patchProfiles$2$1`(0, 7, ConfigurationOverride::class.java, configuration, "authentication", "getAuthentication()Ljava/util/List;"), R.string.authentication, null, 40)
        val allowLan = `ProfilesDesign$patchProfiles$2$1`(0, 8, ConfigurationOverride::class.java, configuration, "allowLan", "getAllowLan()Ljava/lang/Boolean;")
        // values[i] is shown with titles[i], so both arrays must have the same length and order.
        // The same pair is reused for every boolean row on the screen.
        val values = booleanValues
        val titles = booleanTitles
        zzqw.`selectableList$default`(screen, allowLan, values, titles, R.string.allow_lan, null, 48)
        zzqw.`selectableList$default`(screen, `ProfilesDesign$patchProfiles$2$1`(0, 9, ConfigurationOverride::class.java, configuration, "ipv6", "getIpv6()Ljava/lang/Boolean;"), values, titles, R.string.ipv6, null, 48)
        val bindAddress = `ProfilesDesign$patchProfiles$2$1`(0, 10, ConfigurationOverride::class.java, configuration, "bindAddress", "getBindAddress()Ljava/lang/String;")
        // Port rows pair R.string.disabled while these string rows pair R.string.default_.
        val text = `NullableTextAdapter$Companion`.String
        EditableTextKt.`editableText$default`(screen, bindAddress, text, R.string.bind_address, R.string.default_, null, 72)
        EditableTextKt.`editableText$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 7, ConfigurationOverride::class.java, configuration, "externalController", "getExternalController()Ljava/lang/String;"), text, R.string.external_controller, R.string.default_, null, 72)
        EditableTextKt.`editableText$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 8, ConfigurationOverride::class.java, configuration, "externalControllerTLS", "getExternalControllerTLS()Ljava/lang/String;"), text, R.string.external_controller_tls, R.string.default_, null, 72)
        // configuration.externalControllerCors is read now, so this row stays bound to that object
        // even if the field is replaced later; the same holds for dns, app and fallbackFilter.
        zzqt.`editableTextList$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 9, `ConfigurationOverride$ExternalControllerCors`::class.java, configuration.externalControllerCors, "allowOrigins", "getAllowOrigins()Ljava/util/List;"), R.string.allow_origins, null, 40)
        zzqw.`selectableList$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 10, `ConfigurationOverride$ExternalControllerCors`::class.java, configuration.externalControllerCors, "allowPrivateNetwork", "getAllowPrivateNetwork()Ljava/lang/Boolean;"), values, titles, R.string.allow_private_network, null, 48)
        EditableTextKt.`editableText$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 11, ConfigurationOverride::class.java, configuration, "secret", "getSecret()Ljava/lang/String;"), text, R.string.secret, R.string.default_, null, 72)
        // The null in slot 0 pairs with dont_modify. Picking index 2 stores Global under the
        // global_mode title, and picking slot 0 leaves mode null.
        zzqw.`selectableList$default`(
            screen,
            `NetworkSettingsDesign$screen$1$1`(0, 12, ConfigurationOverride::class.java, configuration, "mode", "getMode()Lcom/github/kr328/clash/core/model/TunnelState\$Mode;"),
            arrayOf(null, `TunnelState$Mode`.Direct, `TunnelState$Mode`.Global, `TunnelState$Mode`.Rule),
            arrayOf(R.string.dont_modify, R.string.direct_mode, R.string.global_mode, R.string.rule_mode),
            R.string.mode, null, 48,
        )
        // Six values against six titles; adding a level means adding to both arrays at the same
        // index.
        zzqw.`selectableList$default`(
            screen,
            `NetworkSettingsDesign$screen$1$1`(0, 13, ConfigurationOverride::class.java, configuration, "logLevel", "getLogLevel()Lcom/github/kr328/clash/core/model/LogMessage\$Level;"),
            arrayOf(null, `LogMessage$Level`.Info, `LogMessage$Level`.Warning, `LogMessage$Level`.Error, `LogMessage$Level`.Debug, `LogMessage$Level`.Silent),
            arrayOf(R.string.dont_modify, R.string.info, R.string.warning, R.string.error, R.string.debug, R.string.silent),
            R.string.log_level, null, 48,
        )
        // Hosts is edited as a key-value map.
        zzqu.`editableTextMap$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 14, ConfigurationOverride::class.java, configuration, "hosts", "getHosts()Ljava/util/Map;"), R.string.hosts, null, 80)
        CategoryKt.category(screen, R.string.dns)
        // This one list is passed to every DNS row's callback object below, so they all share it.
        val dnsItems = ArrayList<Any?>()
        // DNS enable has its own three-way choice instead of the shared boolean arrays. The
        // returned row is kept so its listener can be fired at the end.
        val strategy = zzqw.`selectableList$default`(
            screen,
            `ProfilesDesign$patchProfiles$2$1`(0, 11, `ConfigurationOverride$Dns`::class.java, configuration.dns, "enable", "getEnable()Ljava/lang/Boolean;"),
            arrayOf<Boolean?>(null, true, false),
            arrayOf(R.string.dont_modify, R.string.force_enable, R.string.use_built_in),
            R.string.strategy, `OverrideSettingsDesign$$ExternalSyntheticLambda1`(configuration, dnsItems, 0), 16,
        )
        // From here on, each DNS row gets its own index paired with dnsItems.
        zzqw.`selectableList$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 15, `ConfigurationOverride$Dns`::class.java, configuration.dns, "preferH3", "getPreferH3()Ljava/lang/Boolean;"), values, titles, R.string.prefer_h3, `NetworkSettingsDesign$screen$1$2`(20, dnsItems), 16)
        EditableTextKt.`editableText$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 17, `ConfigurationOverride$Dns`::class.java, configuration.dns, "listen", "getListen()Ljava/lang/String;"), text, R.string.listen, R.string.disabled, `NetworkSettingsDesign$screen$1$2`(21, dnsItems), 8)
        // This row is placed in the DNS category but writes configuration.app, not
        // configuration.dns.
        zzqw.`selectableList$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 18, `ConfigurationOverride$App`::class.java, configuration.app, "appendSystemDns", "getAppendSystemDns()Ljava/lang/Boolean;"), values, titles, R.string.append_system_dns, `NetworkSettingsDesign$screen$1$2`(22, dnsItems), 16)
        // A second ipv6 row with the same title as the general one, but bound to dns.ipv6 rather
        // than the top-level ipv6.
        zzqw.`selectableList$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 19, `ConfigurationOverride$Dns`::class.java, configuration.dns, "ipv6", "getIpv6()Ljava/lang/Boolean;"), values, titles, R.string.ipv6, `NetworkSettingsDesign$screen$1$2`(23, dnsItems), 16)
        zzqw.`selectableList$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 20, `ConfigurationOverride$Dns`::class.java, configuration.dns, "useHosts", "getUseHosts()Ljava/lang/Boolean;"), values, titles, R.string.use_hosts, `NetworkSettingsDesign$screen$1$2`(24, dnsItems), 16)
        // Four values against four titles: null for no change, then None, FakeIp and Mapping.
        zzqw.`selectableList$default`(
            screen,
            `NetworkSettingsDesign$screen$1$1`(0, 21, `ConfigurationOverride$Dns`::class.java, configuration.dns, "enhancedMode", "getEnhancedMode()Lcom/github/kr328/clash/core/model/ConfigurationOverride\$DnsEnhancedMode;"),
            arrayOf(null, `ConfigurationOverride$DnsEnhancedMode`.None, `ConfigurationOverride$DnsEnhancedMode`.FakeIp, `ConfigurationOverride$DnsEnhancedMode`.Mapping),
            arrayOf(R.string.dont_modify, R.string.disabled, R.string.fakeip, R.string.mapping),
            R.string.enhanced_mode, `NetworkSettingsDesign$screen$1$2`(25, dnsItems), 16,
        )
        // Name server, fallback, default server and fake-IP filter are each edited as string lists
        // on the dns object.
        zzqt.`editableTextList$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 23, `ConfigurationOverride$Dns`::class.java, configuration.dns, "nameServer", "getNameServer()Ljava/util/List;"), R.string.name_server, `NetworkSettingsDesign$screen$1$2`(26, dnsItems), 8)
        zzqt.`editableTextList$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 24, `ConfigurationOverride$Dns`::class.java, configuration.dns, "fallback", "getFallback()Ljava/util/List;"), R.string.fallback, `NetworkSettingsDesign$screen$1$2`(27, dnsItems), 8)
        zzqt.`editableTextList$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 25, `ConfigurationOverride$Dns`::class.java, configuration.dns, "defaultServer", "getDefaultServer()Ljava/util/List;"), R.string.default_name_server, `NetworkSettingsDesign$screen$1$2`(28, dnsItems), 8)
        zzqt.`editableTextList$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 26, `ConfigurationOverride$Dns`::class.java, configuration.dns, "fakeIpFilter", "getFakeIpFilter()Ljava/util/List;"), R.string.fakeip_filter, `NetworkSettingsDesign$screen$1$2`(29, dnsItems), 8)
        // From this row on, the callback objects switch to the OverrideSettingsDesign type,
        // indexed from 0 and sharing the same dnsItems.
        zzqw.`selectableList$default`(
            screen,
            `NetworkSettingsDesign$screen$1$1`(0, 27, `ConfigurationOverride$Dns`::class.java, configuration.dns, "fakeIPFilterMode", "getFakeIPFilterMode()Lcom/github/kr328/clash/core/model/ConfigurationOverride\$FilterMode;"),
            arrayOf(null, `ConfigurationOverride$FilterMode`.BlackList, `ConfigurationOverride$FilterMode`.WhiteList, `ConfigurationOverride$FilterMode`.Rule),
            arrayOf(R.string.dont_modify, R.string.blacklist, R.string.whitelist, R.string.rule),
            R.string.fakeip_filter_mode, `OverrideSettingsDesign$screen$1$39`(0, dnsItems), 16,
        )
        // Read once and used for the fallback-filter rows below.
        val dns = configuration.dns
        // These rows bind to dns.fallbackFilter, which is captured when this line runs.
        zzqw.`selectableList$default`(screen, `NetworkSettingsDesign$screen$1$1`(0, 29, `ConfigurationOverride$DnsFallbackFilter`::class.java, dns.fallbackFilter, "geoIp", "getGeoIp()Ljava/lang/Boolean;"), values, titles, R.string.geoip_fallback, `OverrideSettingsDesign$screen$1$39`(1, dnsItems), 16)
        EditableTextKt.`editableText$default`(screen, `ProfilesDesign$patchProfiles$2$1`(0, 1, `ConfigurationOverride$DnsFallbackFilter`::class.java, dns.fallbackFilter, "geoIpCode", "getGeoIpCode()Ljava/lang/String;"), text, R.string.geoip_fallback_code, R.string.raw_cn, `OverrideSettingsDesign$screen$1$39`(2, dnsItems), 8)
        zzqt.`editableTextList$default`(screen, `ProfilesDesign$patchProfiles$2$1`(0, 2, `ConfigurationOverride$DnsFallbackFilter`::class.java, dns.fallbackFilter, "domain", "getDomain()Ljava/util/List;"), R.string.domain_fallback, `OverrideSettingsDesign$screen$1$39`(3, dnsItems), 8)
        zzqt.`editableTextList$default`(screen, `ProfilesDesign$patchProfiles$2$1`(0, 3, `ConfigurationOverride$DnsFallbackFilter`::class.java, dns.fallbackFilter, "ipcidr", "getIpcidr()Ljava/util/List;"), R.string.ipcidr_fallback, `OverrideSettingsDesign$screen$1$39`(4, dnsItems), 8)
        // The name server policy map belongs to the dns object itself, not to its fallbackFilter.
        zzqu.`editableTextMap$default`(screen, `ProfilesDesign$patchProfiles$2$1`(0, 4, `ConfigurationOverride$Dns`::class.java, configuration.dns, "nameserverPolicy", "getNameserverPolicy()Ljava/util/Map;"), R.string.name_server_policy, `OverrideSettingsDesign$screen$1$39`(5, dnsItems), 16)
        // Fired only after every DNS row has been created with dnsItems, so whatever the strategy
        // listener does with that list applies to all of them. A null listener skips this step.
        val listener = strategy.listener
        if (listener != null) {
            listener.onChanged()
        }
    }
}
