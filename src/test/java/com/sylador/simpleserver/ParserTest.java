/*
 * Feeds raw HTTP text to RequestParser and checks what it extracts: the request line, headers,
 * query params, a Content-Length body and multipart/form-data parts. The fallbackHandler set in
 * the instance initializer collects each uploaded file into the files map under its file name. It
 * returns null for names starting with "skip", so those bytes are dropped, and it hands body
 * buffers over to RequestProcessor.
 */
package com.sylador.simpleserver;

import static org.junit.Assert.*;

import app.event.BinaryDataConsumer;
import app.request.*;
import app.server.RequestProcessor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    final HashMap<String, ByteArrayOutputStream> files = new HashMap<>();
    final RequestParser parser = new RequestParser();

    {
        parser.fallbackHandler = new BinaryDataConsumer() {
            @Override
            public OutputStream openBodyStream(HttpRequest request, String fileName) {
                // A null stream means the part's content is read but kept nowhere, which is why
                // only two files end up in the map.
                if (fileName.startsWith("skip")) return null;
                files.put(fileName, new ByteArrayOutputStream());
                return files.get(fileName);
            }

            @Override
            public ByteArrayOutputStream createBodyBuffer(HttpRequest request) {
                return new RequestProcessor().createBodyBuffer(request);
            }
        };
    }

    HttpRequest parse(String text) throws IOException {
        return parser.parseRequest(new BufferedInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1))), "10.0.0.1");
    }

    @Test
    public void nothingOrABrokenRequestLineGivesNoRequest() throws Exception {
        // Empty or blank input yields null, while each malformed request line below must throw
        // IOException.
        assertNull(parse(""));
        assertNull(parse("\r\n"));
        for (String line : new String[]{"GET /\r\n", "GET x HTTP/1.1\r\n", "GET / / HTTP/1.1\r\n", "GET / FTP\r\n"}) {
            try {
                parse(line + "\r\n");
                fail(line);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void headersPathAndABodyOfContentLengthAreRead() throws Exception {
        // Content-Length 5 limits the body to "12345" and leaves "EXTRA" unread. The colon-less
        // "broken header" is dropped, leaving two headers. In the path %20 is decoded but '+'
        // stays literal.
        HttpRequest request = parse("PUT /a%20b/c+d?x=1 HTTP/1.1\r\nHost: h\r\nbroken header\r\nContent-Length: 5\r\n\r\n12345EXTRA");
        assertEquals("PUT", request.method);
        assertEquals("/a b/c+d", request.uri);
        assertEquals("h", request.headers.get("Host"));
        assertEquals(2, request.headers.size());
        assertEquals("1", request.params.get("x"));
        assertEquals("12345", request.body.output.toString());
    }

    @Test
    public void multipartPartsKeepTheirExactBytes() throws Exception {
        // A single 8191-byte line checks that a long part arrives with every byte intact.
        char[] longLine = new char[8191];
        Arrays.fill(longLine, 'a');
        String file = new String(longLine);
        // The preamble before the first boundary is skipped. The last part starts with "--XX" text
        // that does not follow a CRLF and holds a lone \r, and only the CRLF in front of the next
        // delimiter is cut off.
        String body = "preamble\r\n--XX\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi there\r\n"
                + "--XX\r\nContent-Disposition: form-data; name=\"f\"; filename=\"skip.bin\"\r\n\r\nignored\r\n"
                + "--XX\r\nContent-Disposition: form-data; name=\"f\"; filename=\"long.bin\"\r\n\r\n" + file + "\r\n"
                + "--XX\r\nContent-Disposition: form-data; name=\"f\"; filename=\"tricky.bin\"\r\n\r\n--XX inside\r\n\r\r\n\r\n"
                + "--XX--\r\n";
        HttpRequest request = parse("POST /api/file/upload HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XX\r\n\r\n" + body);
        assertEquals("hi there", request.params.get("note"));
        assertEquals(2, files.size());
        assertArrayEquals(file.getBytes(StandardCharsets.ISO_8859_1), files.get("long.bin").toByteArray());
        assertEquals("--XX inside\r\n\r\r\n", files.get("tricky.bin").toString("ISO-8859-1"));
    }
}
