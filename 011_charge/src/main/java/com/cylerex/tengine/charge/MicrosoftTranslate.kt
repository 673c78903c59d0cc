/*
 * Translates one Chinese phrase into English with MicrosoftTranslate, then parses the response and
 * prints the resulting list.
 */
package com.cylerex.tengine.charge

suspend fun main(){
    val subscriptionKey = "YOUR_SUBSCRIPTION_KEY"
    val task = MicrosoftTranslate(subscriptionKey)
    task.setFormData("zh","en","你好")
    //获取响应
    val d = task.execute()
    //解析执行响应结果（创建实体列表）
    val list = task.parses(d)
    //打印解析出的实体列表
    list.let { println(it) }
}
