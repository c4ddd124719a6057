/*
 * Drives the running web app over HTTP on localhost port 8080: the index and result pages, the
 * full-page search, the background search polled through searchHit, molecule drawing, SDF download
 * and a SMILES that fails to parse. One client with a cookie store is shared by a test's requests,
 * so later calls such as downloadSdf and searchHit see what the earlier search in that test left
 * behind. Expected ids match SubStructureQueryTest, so both suites rely on the same sample
 * molecules.
 */
package org.bitbucket.taltato.chemdb.simplewebapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The jobs over HTTP, against the app that the jetty plugin starts for the integration tests.
 */
public class WebAppIT {

    /**
     * The cookie store sends the server's cookies back on later requests from this client.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    private HttpResponse<String> get(String path) throws IOException, InterruptedException {
        // Relative path on the fixed local address, with GET as the default method.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8080/" + path)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Collects the first capture group of every match, in the order found.
     */
    private static List<Integer> ids(String regex, String text) {
        List<Integer> ids = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            ids.add(Integer.valueOf(matcher.group(1)));
        }
        return ids;
    }

    private void assertSdfHolds(List<Integer> molIds) throws IOException, InterruptedException {
        HttpResponse<String> sdf = get("downloadSdf");
        assertEquals("chemical/x-mdl-sdfile", sdf.headers().firstValue("Content-Type").get());
        // An id counts when it is the line at the start of the body or right after a "$$$$" line,
        // so a two-record file gives two ids.
        assertEquals(molIds, ids("(?:^|\\$\\$\\$\\$\\n)(\\d+)\\n", sdf.body()));
    }

    @Test
    public void pagesLoadTheirScripts() throws IOException, InterruptedException {
        String index = get("").body();
        assertTrue(index.contains("<input name=\"smiles\""));
        assertTrue(index.contains("action=\"substructureSearch\""));
        assertTrue(index.contains("formaction=\"substructureSearchAjax\""));
        String result = get("structureSearchResult.jsp").body();
        assertTrue(result.contains("searchHit") && result.contains("href=\"downloadSdf\""));
        Matcher sources = Pattern.compile("(?:src|href)=\"(webjars/[^\"]+)\"").matcher(result);
        int found = 0;
        // Each script or stylesheet from the result page must load with status 200; the failure
        // message is its path.
        for (; sources.find(); found++) {
            assertEquals(sources.group(1), 200, get(sources.group(1)).statusCode());
        }
        // Exactly three webjars references are expected on the result page.
        assertEquals(3, found);
    }

    @Test
    public void fullPageSearchListsAndDownloadsAllHits() throws IOException, InterruptedException {
        String page = get("substructureSearch?smiles=CCO").body();
        assertTrue(page.contains("<h1>Hits Found: 5</h1>"));
        assertEquals(Arrays.asList(4, 5, 6, 7, 9), ids("<td>(\\d+)</td>", page));
        assertTrue(page.contains("<img id=\"4\" src=\"renderMolecule?molId=4\""));
        assertTrue(page.trim().endsWith("</html>"));
        assertSdfHolds(Arrays.asList(4, 5, 6, 7, 9));
    }

    @Test
    public void backgroundSearchHandsOutHitsUntilCompleted() throws IOException, InterruptedException {
        // HttpClient does not follow redirects by default, so the 302 itself is seen here.
        HttpResponse<String> redirect = get("substructureSearchAjax?smiles=c1ccccc1");
        assertEquals(302, redirect.statusCode());
        assertTrue(redirect.headers().firstValue("Location").get().endsWith("/structureSearchResult.jsp"));
        List<Integer> handedOut = new ArrayList<>();
        String hits = "[]";
        // At most 200 polls 50 ms apart, about ten seconds, ending early once the server answers
        // ["searchCompleted"].
        for (int polls = 0; polls < 200 && !hits.equals("[\"searchCompleted\"]"); polls++) {
            // Reads the previous answer before polling again; the first pass reads "[]" and adds
            // nothing, and the pattern takes only a number that follows an opening bracket and
            // precedes a comma.
            handedOut.addAll(ids("\\[(\\d+),", hits));
            Thread.sleep(50);
            hits = get("searchHit").body();
        }
        // Every ring hit is handed out exactly once, in mol_id order.
        assertEquals(Arrays.asList(1, 2, 3, 4, 10, 12), handedOut);
        assertSdfHolds(handedOut);
    }

    @Test
    public void renderMoleculeDrawsAPng() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8080/renderMolecule?molId=4")).build();
        HttpResponse<byte[]> image = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("image/png", image.headers().firstValue("Content-Type").get());
        // Only the first four bytes are compared with the start of the PNG file signature.
        assertArrayEquals("\u0089PNG".getBytes("ISO-8859-1"), Arrays.copyOf(image.body(), 4));
    }

    @Test
    public void unparsableSmilesEndsTheSearch() throws IOException, InterruptedException {
        // An unparsable SMILES still yields a page with a body, but no hit count.
        String page = get("substructureSearch?smiles=C1CC(").body();
        assertTrue(page.contains("<body>"));
        assertFalse(page.contains("Hits Found"));
        HttpResponse<String> response = get("substructureSearchAjax?smiles=C1CC(");
        // The background search answers 400 without a Location header, so no redirect to the
        // result page follows.
        assertEquals(400, response.statusCode());
        assertFalse(response.headers().firstValue("Location").isPresent());
    }
}
