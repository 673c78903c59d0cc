/*
 * Maps language tags to LANG constants: languageTagToLangMap builds a fresh HashMap on every call,
 * and the private languageTagToLang does one lookup in it. A separate main walks a hand-written,
 * ordered tag table and prints one line per entry pairing the quoted value with a LANG reference
 * built from the key.
 */
package com.cylerex.tengine.lang

/**
 * Gives null for any tag not in the map; matching is exact and case-sensitive, so "zh-CN" or "EN"
 * give null although "zh" and "en" are keys, and the whole map is rebuilt for each lookup.
 */
private fun languageTagToLang(languageTag: String): String? {

    return languageTagToLangMap()[languageTag]

}

/**
 * Keys are bare language subtags, mostly two letters with a few three-letter ones such as "ceb",
 * "haw" and "hmn"; each caller gets its own mutable map, so changing it does not affect later
 * calls.
 */
fun languageTagToLangMap(): HashMap<String, String> {

    val resMap: HashMap<String, String> = HashMap()
    resMap["af"] = LANG.AF
    resMap["sq"] = LANG.SQ
    resMap["am"] = LANG.AM
    resMap["ar"] = LANG.AR
    resMap["hy"] = LANG.HY
    resMap["az"] = LANG.AZ
    resMap["eu"] = LANG.EU
    resMap["be"] = LANG.BE
    resMap["bn"] = LANG.BN
    resMap["bs"] = LANG.BS
    resMap["bg"] = LANG.BG
    resMap["ca"] = LANG.CA
    resMap["ceb"] = LANG.CEB
    // Plain "zh" is the only Chinese key and resolves to ZH_CN.
    resMap["zh"] = LANG.ZH_CN
    resMap["co"] = LANG.CO
    resMap["hr"] = LANG.HR
    resMap["cs"] = LANG.CS
    resMap["da"] = LANG.DA
    resMap["nl"] = LANG.NL
    resMap["en"] = LANG.EN
    resMap["eo"] = LANG.EO
    resMap["et"] = LANG.ET
    resMap["fi"] = LANG.FI
    resMap["fr"] = LANG.FR
    resMap["fy"] = LANG.FY
    resMap["gl"] = LANG.GL
    resMap["ka"] = LANG.KA
    resMap["de"] = LANG.DE
    resMap["el"] = LANG.EL
    resMap["gu"] = LANG.GU
    resMap["ht"] = LANG.HT
    resMap["ha"] = LANG.HA
    resMap["haw"] = LANG.HAW
    resMap["he"] = LANG.HE
    resMap["hi"] = LANG.HI
    resMap["hmn"] = LANG.HMN
    resMap["hu"] = LANG.HU
    resMap["is"] = LANG.IS
    resMap["ig"] = LANG.IG
    resMap["id"] = LANG.ID
    resMap["ga"] = LANG.GA
    resMap["it"] = LANG.IT
    resMap["ja"] = LANG.JA
    resMap["jv"] = LANG.JV
    resMap["kn"] = LANG.KN
    resMap["kk"] = LANG.KK
    resMap["km"] = LANG.KM
    resMap["rw"] = LANG.RW
    resMap["ko"] = LANG.KO
    resMap["ku"] = LANG.KU
    resMap["ky"] = LANG.KY
    resMap["lo"] = LANG.LO
    resMap["la"] = LANG.LA
    resMap["lv"] = LANG.LV
    resMap["lt"] = LANG.LT
    resMap["lb"] = LANG.LB
    resMap["mk"] = LANG.MK
    resMap["mg"] = LANG.MG
    resMap["ms"] = LANG.MS
    resMap["ml"] = LANG.ML
    resMap["mt"] = LANG.MT
    resMap["mi"] = LANG.MI
    resMap["mr"] = LANG.MR
    resMap["mn"] = LANG.MN
    resMap["my"] = LANG.MY
    resMap["ne"] = LANG.NE
    resMap["no"] = LANG.NO
    resMap["ny"] = LANG.NY
    resMap["or"] = LANG.OR
    resMap["ps"] = LANG.PS
    resMap["fa"] = LANG.FA
    resMap["pl"] = LANG.PL
    resMap["pt"] = LANG.PT
    resMap["pa"] = LANG.PA
    resMap["ro"] = LANG.RO
    resMap["ru"] = LANG.RU
    resMap["sm"] = LANG.SM
    resMap["gd"] = LANG.GD
    resMap["sr"] = LANG.SR
    resMap["st"] = LANG.ST
    resMap["sn"] = LANG.SN
    resMap["sd"] = LANG.SD
    resMap["si"] = LANG.SI
    resMap["sk"] = LANG.SK
    resMap["sl"] = LANG.SL
    resMap["so"] = LANG.SO
    resMap["es"] = LANG.ES
    resMap["su"] = LANG.SU
    resMap["sw"] = LANG.SW
    resMap["sv"] = LANG.SV
    resMap["tl"] = LANG.TL
    resMap["tg"] = LANG.TG
    resMap["ta"] = LANG.TA
    resMap["tt"] = LANG.TT
    resMap["te"] = LANG.TE
    resMap["th"] = LANG.TH
    resMap["tr"] = LANG.TR
    resMap["tk"] = LANG.TK
    resMap["uk"] = LANG.UK
    resMap["ur"] = LANG.UR
    resMap["ug"] = LANG.UG
    resMap["uz"] = LANG.UZ
    resMap["vi"] = LANG.VI
    resMap["cy"] = LANG.CY
    resMap["xh"] = LANG.XH
    resMap["yi"] = LANG.YI
    resMap["yo"] = LANG.YO
    resMap["zu"] = LANG.ZU
    return resMap
}

fun main(){
// LinkedHashMap keeps insertion order, so the printed lines follow the order of the entries below.
val m: LinkedHashMap<String,String> = LinkedHashMap()


    m["auto"] = "auto"
    // The only entry whose key differs from its value.
    m["zh-CN"] = "zh-CHS"
    m["en"] = "en"
    m["ja"] = "ja"
    m["ko"] = "ko"
    m["fr"] = "fr"
    m["ru"] = "ru"
    m["de"] = "de"
    m["es"] = "es"
    m["pt"] = "pt"
    m["vi"] = "vi"
    m["id"] = "id"


    m["ar"] = "ar"

    val builder =StringBuilder()
    for ((k,v) in m){
        // The raw string wraps the value in double quotes, so this entry prints "zh-CHS" to
        // LANG.zh-CN, then a newline.
        builder.append(""""$v"""").append(" to ${"LANG."+k},").append('\n')
    }

    println(builder)
}
