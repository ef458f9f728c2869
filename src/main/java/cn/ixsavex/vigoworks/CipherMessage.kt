/*
 * Reversible text scrambling keyed by a fixed byte table. encryptMsgCode keeps the first offset
 * characters as they are. It splits every later character's bits into two printable characters
 * mixed with key characters read from a random table position, then appends that position as two
 * more characters. decryptMsgCode reads the position back from the end and undoes the mixing.
 * readableMsgToEncode and decodeToReadableMsg wrap this in a second layer that turns each
 * character into a byte whose value also depends on its index. Both sides must use the same table
 * and the same offset.
 */
package cn.ixsavex.vigoworks

import java.util.Random

class CipherMessage {

    fun encryptMsgCode(dataIn:String,offset : Int):String{
        // Only the characters after the prefix are encrypted; an offset at or past the end gives
        // an empty result.
        val dataInSize = dataIn.length - offset
        if(dataInSize > 0){

            var dataRet = dataIn.substring(0,offset)
            val randomStringPos = getRandomStringPos(4095)
            val randomStringData = getRandomStringData(randomStringPos,dataInSize)

            for(i in 0 until dataInSize){

                // Bits 3–6 of the character (0..15) go into dataA and bits 0–2, shifted up
                // (0..56), go into dataB, each added to masked key bits. Example: 'A' (65) with
                // key 'a' (97) gives dataA = 8+96-5 = 99 and dataB = 8+65-5 = 68.
                val dataA = ((dataIn[offset + i].code and 0x78) shr 3) +
                        (randomStringData[i].code and 0x70) - 5
                val dataB = ((dataIn[offset + i].code and 0x07) shl 3 ) +
                        (randomStringData[i].code and 0x47 )- 5

                // The remapping leaves out codes 59–64 and 91–96: values below 71 drop by 12 and
                // values 71–96 drop by 6. In the example, 99 stays 'c' and 68 becomes 56 ('8'), so
                // 'A' is written as "8c".
                val destA = when {
                    dataA < 71 -> dataA - 12
                    dataA < 97 -> dataA - 6
                    else -> dataA
                }
                val destB = when {
                    dataB < 71 -> dataB - 12
                    dataB < 97 -> dataB - 6
                    else -> dataB
                }

                dataRet += destB.toChar()
                dataRet += destA.toChar()

            }
            // Each input character gives two output characters, B first, and the two position
            // characters come last. decryptMsgCode depends on this layout.
            dataRet += encryptRandomPos(randomStringPos)

            return dataRet
        }else{
            return ""
        }
    }

    fun decryptMsgCode(dataIn:String,offset : Int):String{
        // The length minus the prefix and the two position characters must be positive and even,
        // otherwise the result is empty.
        val dataInSize = (dataIn.length - offset - 2)
        var dataRet = ""
        if((dataInSize > 0) && (dataInSize % 2 == 0)){

            val dataOutSize = dataInSize/2
            // the last two characters carry the position in the key table
            val dataRandomStr = dataIn.substring(dataInSize + offset)
            val randomStringPos = decryptRandomPos(dataRandomStr)
            val randomStringData = getRandomStringData(randomStringPos,dataOutSize)

            for(i in 0 until dataOutSize){
                val dataA = (dataIn[(i*2) + 1 + offset].code)
                val dataB = (dataIn[(i*2) + 0 + offset].code)

                // This undoes both the remapping and the -5. For "8c": 'c' (99) becomes 104 and
                // '8' (56) becomes 73. Then ((104-96) shl 3) + ((73-65) shr 3) = 64+1 = 65, which
                // is 'A'.
                val srcA = when {
                    dataA < 59 -> dataA + 17
                    dataA < 91 -> dataA + 11
                    else -> dataA + 5
                }
                val srcB = when {
                    dataB < 59 -> dataB + 17
                    dataB < 91 -> dataB + 11
                    else -> dataB + 5
                }
                val decData = (((srcA - (randomStringData[i].code and 0x70)) shl 3) +
                        ((srcB - (randomStringData[i].code and 0x47)) shr 3)).toChar()

                dataRet += decData
            }

            return dataRet
        }else{
            return ""
        }
    }

    // Packs a 12-bit table position into two characters
    private fun encryptRandomPos(dataPos:Int):String{
        // Bits 9–11 and 0–2 of the position go into dataA, and bits 6–8 and 3–5 go into dataB,
        // each offset by 59 so they fall in 59..122. Position 0 gives 59 for both, which remaps to
        // "//".
        var dataA =(((dataPos and 0xE00) shr 9) + ((dataPos and 0x07) shl 3)+59)
        var dataB =(((dataPos and 0x1C0) shr 6) + ((dataPos and 0x38) shl 0)+59)

        var destA = when {
            dataA < 71 -> dataA - 12
            dataA < 97 -> dataA - 6
            else -> dataA
        }
        var destB = when {
            dataB < 71 -> dataB - 12
            dataB < 97 -> dataB - 6
            else -> dataB
        }

        return destB.toChar().toString() + destA.toChar().toString()
    }

    private fun decryptRandomPos(dataIn:String):Int{
        var dataA = dataIn[1].code
        var dataB = dataIn[0].code

        var destA = when {
            dataA < 59 -> dataA + 12
            dataA < 91 -> dataA + 6
            else -> dataA
        }
        var destB = when {
            dataB < 59 -> dataB + 12
            dataB < 91 -> dataB + 6
            else -> dataB
        }

        // Each shift and mask puts one three-bit group back in its place. For "//", both
        // characters map back to 59, so the position is 0.
        return (((((destA-59) shl 9) and 0xE00) + (((destA-59) shr 3) and 0x07)) +
                ((((destB-59) shl 6) and 0x1C0) + ((destB-59) and 0x38)))
    }

    private fun getRandomStringPos(maxLen:Int):Int{
        val rand = Random()
        // The result is in 0..4094, the start of the key slice.
        return rand.nextInt(maxLen)
    }

    private fun getRandomData(dataLen:Int):String{
        val rand = Random()
        var dataOut=""

        // random letters A-Z and a-z
        for(i in 0 until dataLen) {
            val dataRand = rand.nextInt(52)
            dataOut += (dataRand + if (dataRand > 25) 71 else 65).toChar()
        }

        return dataOut
    }

    private fun getRandomStringData(dataPos:Int,dataLen:Int):String{

        val dataTable = byteArrayOf(/* key table placeholder */).asUByteArray()

        // If the request is longer than the table, the result is an empty string.
        if(dataLen > dataTable.size){
            return ""
        }
        var dataStr =""
        // wraps around to the start of the table when the end is reached
        if(dataPos + dataLen > dataTable.size){
            for(i in dataPos until dataTable.size){
                // Each byte is decoded with its own table index, so the same byte value gives
                // different characters at different places.
                dataStr += decodeChar(dataTable[i],i)
            }
            for(i in 0 until (dataPos + dataLen) - dataTable.size){
                dataStr += decodeChar(dataTable[i],i)
            }

        }else{
            for(i in dataPos until (dataPos+dataLen)){
                dataStr += decodeChar(dataTable[i],i)
            }

        }
        return dataStr
    }

    private fun encodeChar(data:Char,pos: Int): UByte {
        var dataRead = data.code
        // The offset depends only on pos. For example, pos 0 gives 32+5 = 37, pos 1 gives 48, pos
        // 2 gives 7 and pos 3 gives 24.
        var posTemp = (pos + 2)%4
        var offset = if(posTemp < 3){
            ((posTemp)*0x10) + ((pos + 5)%10)
        }else{
            posTemp*0x10
        }
        // Code bands are moved to fixed byte bands, and characters below 47 become 0. Example: 'a'
        // at pos 0 gives 0+70+37 = 107.
        return when {
            dataRead >= 107 -> (dataRead - 107 + (if (offset == 0) 1 else 0) + offset).toUByte()
            dataRead >= 97 -> (dataRead - 97 + 70 + offset).toUByte()
            dataRead >= 85 -> (dataRead - 85 + 64 + offset).toUByte()
            dataRead >= 69 -> (dataRead - 69 + 128 + offset).toUByte()
            dataRead >= 65 -> (dataRead - 65 + 204 + offset).toUByte()
            dataRead >= 47 -> (dataRead - 47 + 192 + offset).toUByte()
            else -> 0.toUByte()
        }
    }

    private fun decodeChar(data:UByte,pos: Int): Char {
        var dataRead = data.toInt()
        var posTemp = (pos + 2)%4
        var offset = if(posTemp < 3){
            ((posTemp)*0x10) + ((pos + 5)%10)
        }else{
            posTemp*0x10
        }
        // Bands are tested from the highest down, which is the reverse of encodeChar. Byte 107 at
        // pos 0 gives 107-37 = 70, which falls in the 70 band and yields 97, 'a'.
        var destChar =       when {
            dataRead - offset >= 204 -> dataRead - 204 - offset + 65
            dataRead - offset >= 192 -> dataRead - 192 - offset + 47
            dataRead - offset >= 128 -> dataRead - 128 - offset + 69
            dataRead - offset >= 70 -> dataRead - 70 - offset + 97
            dataRead - offset >= 64 -> dataRead - 64 - offset + 85
            else -> (dataRead - offset) - (if (offset == 0) 1 else 0) + 107
        }

        return destChar.toChar()
    }

    private fun readableMsgToEncode(dataIn:String,offset : Int):UByteArray{
        if(offset >= dataIn.length){
            return UByteArray(0)
        }

        // The prefix is left as plain text here, but encodeChar still encodes it byte by byte,
        // using string indices that start at the prefix.
        val dataOutStr = encryptMsgCode(dataIn,offset)
        var dataOut = arrayOf<UByte>()

        for (i in dataOutStr.indices){
            dataOut += encodeChar(dataOutStr[i],i)
        }
        return dataOut.toUByteArray()
    }

    fun decodeToReadableMsg(dataIn:UByteArray,offset: Int):String{
        var dataSize = dataIn.size
        // a trailing zero byte is a terminator, not data
        if(dataIn.last() == 0.toUByte()){
            dataSize--
        }
        var dataRet = ""
        for(i in 0 until dataSize){
            // Each byte is decoded with its index, the same index encodeChar used, before
            // decryptMsgCode undoes the inner layer with the same offset.
            dataRet += decodeChar(dataIn[i],i)
        }
        return decryptMsgCode(dataRet,offset)
    }

    fun encodeData() {}
}

/**
 * Log tag for this file; private, so other files can declare their own TAG.
 */
private const val TAG = "CipherMessage"
