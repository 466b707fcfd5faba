package com.zalderex.areameter.gnss

/**
 * 바이트 스트림을 '$'로 시작해 줄바꿈으로 끝나는 문장 단위로 묶는다.
 * 한 번의 read가 문장 중간에서 잘릴 수 있으므로 버퍼링이 필요하다.
 */
class NmeaStreamBuffer(private val maxBufferBytes: Int = 4096) {
    private val buffer = StringBuilder()

    fun feed(data: ByteArray, length: Int = data.size): List<String> {
        // US-ASCII is one byte per character, so a read cut mid-sentence cannot split a character.
        val chunk = String(data, 0, length, Charsets.US_ASCII)
        return feed(chunk)
    }

    fun feed(chunk: String): List<String> {
        buffer.append(chunk)
        if (buffer.length > maxBufferBytes) {
            // 줄바꿈 없이 한도를 넘으면 뒤쪽 절반만 남긴다
            val keep = buffer.substring(buffer.length - maxBufferBytes / 2)
            buffer.setLength(0)
            buffer.append(keep)
        }
        val out = mutableListOf<String>()
        while (true) {
            // Either CR or LF ends a line; with CRLF, the LF then leaves an empty line that is
            // dropped.
            val nl = buffer.indexOfFirst { it == '\n' || it == '\r' }
            if (nl < 0) break
            val line = buffer.substring(0, nl).trim()
            buffer.delete(0, nl + 1)
            if (line.startsWith("$")) out.add(line)
            // 그 외(\r만 들어온 빈 줄 등)는 무시
        }
        return out
    }

    fun clear() = buffer.setLength(0)
}
