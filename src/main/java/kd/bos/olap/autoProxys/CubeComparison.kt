/*
 * Checks that one cube has the same structure and data on two servers, and throws
 * ComparisonException at the first difference. compare first runs metadataComparison on both
 * structures. It then opens a query on each server for all dimensions and measures and reads the
 * two row streams in step. Rows whose text differs go to tryCheckAgain, which parses them as JSON
 * and compares measures as numbers through convert and toDecimal. Every failure message is built
 * by spliceMessage, which labels each side with its server's address.
 */
package kd.bos.olap.autoProxys

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import java.math.BigDecimal
import java.math.BigInteger
import kd.bos.olap.repairTools.JsonHelper
import kd.bos.olap.tool.Res
import kd.bos.olapServer2.dataSources.SelectCommandInfo

/**
 * 比较两台服务器上的 Cube
 */
class CubeComparison(private val server1: OlapServerHelper, private val server2: OlapServerHelper) {

    /**
     * Metadata must match before any row is read, so the row loop can rely on both servers having
     * equal measure and dimension lists.
     */
    fun compare(cubeName: String) {

        val cube1 = server1.getCubeStructure(cubeName)
        val cube2 = server2.getCubeStructure(cubeName)
        metadataComparison(cubeName, cube1, cube2)
        // Nothing is queried for a cube with no dimensions or no measures; after
        // metadataComparison, the second cube has the same counts.
        if (cube1.dimensions.isEmpty() || cube1.measures.isEmpty()) {
            return
        }
        val info = SelectCommandInfo()
        info.dimensions.addAll(cube1.dimensions.map { it.name })
        info.measures.addAll(cube1.measures.map { it.name })
        info.isExcludeDynamicCalcResult = true
        // Both readers stay open only inside the nested callbacks, and the same SelectCommandInfo
        // goes to each server so that the columns line up.
        server1.query(cubeName, info) { reader1 ->
            server2.query(cubeName, info) { reader2 ->
                var rowCount = 0
                while (reader1.next()) {
                    if (!reader2.next()) {
                        // Server 2 ran out first: with n = rowCount - 2 data rows matched so far,
                        // server 1 is reported as having more than n rows and server 2 exactly n.
                        throw ComparisonException(spliceMessage(
                                Res.format(Res.cubeComparison_1, cubeName),
                                ">${rowCount - 2} lines",
                                "=${rowCount - 2} lines"))
                    }
                    rowCount++
                    val line1 = reader1.values
                    val line2 = reader2.values
                    if (line1 != line2) {
                        // 前 2 行不参与内容比较
                        if (rowCount > 2) {
                            // Text differs, so measures are re-read as numbers; a numeric
                            // difference or another member fails.
                            if (!tryCheckAgain(line1, line2, cube1.measures.size)) {
                                throw ComparisonException(spliceMessage(
                                        "cube(${cubeName}) content of line ${rowCount - 2}th",
                                        line1,
                                        line2))
                            }
                        }
                    }
                }
                // Rows left over on server 2 mean it is the longer side, so the > and = markers
                // are swapped.
                if (reader2.next()) {
                    throw ComparisonException(spliceMessage(
                            Res.format(Res.cubeComparison_1, cubeName),
                            "=${rowCount - 2} lines",
                            ">${rowCount - 2} lines"))
                }
            }
        }
    }

    // 按数值重新比较一行中的量度值，避免同一数值的不同文本写法被判为不同
    internal fun tryCheckAgain(line1:String, line2:String, measureCount:Int):Boolean{
        val parser1 = JsonHelper.mapper.createParser(line1)
        // This first token only opens the row, so each later convert call lands on one element.
        parser1.nextToken()
        val parser2 = JsonHelper.mapper.createParser(line2)
        parser2.nextToken()
        //一行数据中量度值的数据
        for (i in 0 until measureCount) {
            // The first measureCount elements are read as measures; a row that ends sooner makes
            // convert throw on its closing token.
            val m1 = convert(parser1)
            val m2 = convert(parser2)
            // compareTo ignores scale, so 1.0 and 1.00 count as equal here.
            if (m1 is BigDecimal){
                // A null on the second side fails the row; a string or boolean there reaches
                // toDecimal's last branch and throws instead of returning false.
                if(m2 ==null || m1.compareTo(toDecimal(m2))!=0) {
                    return false
                }
            }else if(m1 != m2){
                return false
            }
        }
        // 维度成员按文本比较
        return JsonHelper.mapper.readTree(line1).drop(measureCount) == JsonHelper.mapper.readTree(line2).drop(measureCount)
    }

    /**
     * Float and Double go through their string form, so 0.1 stays 0.1 rather than the long exact
     * binary value that BigDecimal(double) gives; a BigDecimal falls into the Number branch.
     */
    private fun toDecimal(value:Any)=
        when (value) {
            is Long -> BigDecimal.valueOf(value)
            is Float -> BigDecimal(value.toString())
            is Double -> BigDecimal(value.toString())
            is Short -> BigDecimal.valueOf(value.toLong())
            is BigInteger -> BigDecimal(value)
            is Number -> BigDecimal(value.toString())
            else -> throw RuntimeException("${value.javaClass} convertTo BigDecimal")
        }

    /**
     * Reads the next token and turns it into a value that can be compared; any token that is not a
     * scalar, such as the end of the row, throws with the token's name.
     */
    private fun convert( parser:JsonParser):Any? {
        val token= parser.nextToken()
        return  when (token) {
            JsonToken.VALUE_NUMBER_FLOAT -> BigDecimal(parser.text)
            // Integers also become BigDecimal, so 5 and 5.0 compare equal through compareTo; an
            // integer outside the Long range makes longValue throw.
            JsonToken.VALUE_NUMBER_INT -> BigDecimal(parser.longValue)
            JsonToken.VALUE_NULL -> null
            JsonToken.VALUE_STRING -> parser.text
            JsonToken.VALUE_TRUE, JsonToken.VALUE_FALSE -> parser.booleanValue
            else -> throw RuntimeException(token.toString())
        }
    }
    /**
     * Measures come first, then dimensions, each checked by count and then position by position,
     * so the same items in another order also fail; each dimension's members are checked the same
     * way.
     */
    private fun metadataComparison(cubeName:String, cube1: OlapServerHelper.JCube, cube2: OlapServerHelper.JCube) {

        compareSize(Res.format(Res.cubeComparison_2, cubeName), cube1.measures, cube2.measures)
        for (i in 0 until cube1.measures.size) {
            if (cube1.measures[i] != cube2.measures[i]) {
                throw ComparisonException(spliceMessage(
                        Res.format(Res.cubeComparison_3, cubeName, i),
                        cube1.measures[i],
                        cube2.measures[i]))
            }
        }

        compareSize(Res.format(Res.cubeComparison_4, cubeName), cube1.dimensions, cube2.dimensions)
        for (i in 0 until cube1.dimensions.size) {

            if (cube1.dimensions[i] != cube2.dimensions[i]) {
                throw ComparisonException(spliceMessage(
                        Res.format(Res.cubeComparison_5, cubeName, i),
                        cube1.dimensions[i],
                        cube2.dimensions[i]))
            }

            val members1 = cube1.dimensions[i].members
            val members2 = cube2.dimensions[i].members

            compareSize(Res.format(Res.cubeComparison_6, cubeName, cube1.dimensions[i]), members1, members2)

            for (j in members1.indices) {
                if (members1[j] != members2[j]) {
                    throw ComparisonException(spliceMessage(
                            Res.format(Res.cubeComparison_7, cubeName, cube1.dimensions[i], j),
                            members1[j],
                            members2[j]))
                }
            }
        }
    }

    /**
     * When the sizes differ, the message shows both sizes, with server 1's first.
     */
    private fun compareSize(
            description: String,
            collection1: Collection<Any?>,
            collection2: Collection<Any?>
    ) {
        if (collection1.size != collection2.size) {
            throw ComparisonException(spliceMessage(
                    description,
                    collection1.size,
                    collection2.size))
        }
    }

    /**
     * content1 is always shown against server1's address and content2 against server2's, so
     * callers must pass the values in that order.
     */
    internal fun spliceMessage(description: String, content1: Any?, content2: Any?): String {
        return "$description${Res.cubeComparison_8}，(${server1.serverIP}):[$content1] (${server2.serverIP}):[$content2]"
    }
}
