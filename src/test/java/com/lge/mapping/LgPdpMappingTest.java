/*
 * Integration tests that build a fresh database from schema.sql, seed the mapping tables, insert
 * extract rows, run lg_pdp_mapping.main through a generated properties file and compare what lands
 * in MIG_PDP_MAPPING. Each setup drops and recreates the database, so no rows carry over between
 * tests. run reads the output and then deletes it, so one test can make several runs and see only
 * each run's rows.
 */
package com.lge.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs lg_pdp_mapping.main against a throwaway database on the local MariaDB and checks the rows
 * it writes into MIG_PDP_MAPPING.
 */
class LgPdpMappingTest {

    private static final String SERVER = "jdbc:mysql://localhost:3306/";
    private static final String DB = "lg_pdp_mapping_test";

    @TempDir
    Path dir;

    private Connection conn;

    @BeforeEach
    void createDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER, "root", "");
                Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + DB);
            st.execute("CREATE DATABASE " + DB);
        }
        conn = DriverManager.getConnection(SERVER + DB, "root", "");
        try (Statement st = conn.createStatement()) {
            // Splits the schema on semicolons and executes each non-blank piece as its own
            // statement; a semicolon inside a string literal in schema.sql would split that
            // statement.
            for (String sql : Files.readString(Path.of("src/main/resources/schema.sql")).split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
        // Maps each attribute of component cmp to a target attribute named new_ plus the source
        // name, e.g. opt becomes new_opt.
        for (String attr : new String[] {"title", "opt", "img", "img_alt"}) {
            exec("insert into mig_component_mapping values ('cmp', ?, 'newcmp', ?)", attr, "new_" + attr);
        }
        // An empty target attribute: the extract row with attr noattr is expected to produce no
        // output row.
        exec("insert into mig_component_mapping values ('cmp', 'noattr', 'newcmp', '')");
        // Code columns for the two SKU mappings; the expected outputs show the dots in targets
        // turned into underscores, e.g. OLED65.AUS becomes OLED65_AUS.
        exec("insert into mig_sku_mapping values ('MD12345678', null, 'OLED65.AUS')");
        exec("insert into mig_sku_mapping values (null, 'BD87654321', 'WM4000.HW')");
        // Value mapping for cmp/opt: y becomes Yes, while an unlisted value such as z passes
        // through unchanged.
        exec("insert into mig_adobe_mapping values ('cmp', 'opt', 'y', 'Yes')");
    }

    @AfterEach
    void close() throws Exception {
        conn.close();
    }

    private void exec(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int k = 0; k < params.length; k++) {
                ps.setObject(k + 1, params[k]);
            }
            ps.executeUpdate();
        }
    }

    private void extract(int seq, String locale, String page, String attr, String type, String val) throws Exception {
        // seq comes back as ext_no in the output, which is the key that run and the expected maps
        // use.
        exec("insert into mig_pdp_extract values (?, ?, ?, 'cmp', 1, 1, ?, ?, ?)", seq, locale, page, attr, type, val);
    }

    /** Starts the job for locale us as the program is started. */
    private void start(String pageList, String type, int count, String page) throws Exception {
        Path props = dir.resolve("test.properties");
        // Locale is fixed to us, so extract rows of any other locale must never appear in the
        // output.
        Files.writeString(props, "db.url=" + SERVER + DB + "\ndb.id=root\ndb.pw=\nlocale=us\n"
                + "pageList=" + pageList + "\ntype=" + type + "\ncount=" + count + "\n");
        // The second argument is the page number; count acts as the page size.
        lg_pdp_mapping.main(new String[] {props.toString(), page});
    }

    /** Starts the job, then returns and clears what it wrote, by ext_no. */
    private Map<Integer, String> run(String pageList, String type, int count, String page) throws Exception {
        start(pageList, type, count, page);
        Map<Integer, String> rows = new TreeMap<>();
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("select ext_no, page, as_is_page, to_be_attr, val, type from MIG_PDP_MAPPING")) {
            while (rs.next()) {
                // assertNull fails if two output rows share an ext_no; each row is flattened to
                // page|as_is_page|to_be_attr|val|type.
                assertNull(rows.put(rs.getInt(1), rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4)
                        + "|" + rs.getString(5) + "|" + rs.getString(6)));
            }
        }
        exec("delete from MIG_PDP_MAPPING");
        return rows;
    }

    private Set<String> pages(Map<Integer, String> rows) {
        Set<String> pages = new TreeSet<>();
        for (String row : rows.values()) {
            // Field 1 of the flattened row is as_is_page.
            pages.add(row.split("\\|")[1]);
        }
        return pages;
    }

    @Test
    void mapsOneLocale() throws Exception {
        // Expected to be URL-decoded and HTML-unescaped to "Café & Bar", while "100% cotton" stays
        // as is.
        extract(1, "us", "md12345678-tv", "title", "Text", "Caf%C3%A9 &amp; Bar");
        extract(2, "us", "bd87654321-washer", "title", "Text", "100% cotton");
        extract(3, "us", "plain", "opt", "SelectSingle", "y");
        extract(4, "us", "plain", "opt", "RadioGroup", "z");
        // The directory space becomes an underscore, the code becomes OLED65_AUS, and # becomes _,
        // while the space in the file name stays.
        extract(5, "us", "plain", "img", "Image", "/content/dam/my files/MD12345678 #1.jpg");
        extract(6, "us", "plain", "img_alt", "Image", "");
        // Rows 7 to 9 are expected to be dropped: there is no mapping, the target is empty, and
        // the locale is uk.
        extract(7, "us", "plain", "unmapped", "Text", "x");
        extract(8, "us", "plain", "noattr", "Text", "x");
        extract(9, "uk", "uk-page", "title", "Text", "x");

        Map<Integer, String> expected = new TreeMap<>();
        expected.put(1, "OLED65_AUS|md12345678-tv|new_title|Café & Bar|E");
        expected.put(2, "WM4000_HW|bd87654321-washer|new_title|100% cotton|E");
        expected.put(3, "plain|plain|new_opt|Yes|E");
        expected.put(4, "plain|plain|new_opt|z|E");
        expected.put(5, "plain|plain|new_img|/content/dam/my_files/OLED65_AUS _1.jpg|S");
        expected.put(6, "plain|plain|new_img_alt||E");
        assertEquals(expected, run("", "", 50, "1"));
    }

    @Test
    void skuColumnFollowsTheMatchedCode() throws Exception {
        // The page code picks the SKU column; the value's MD12345678 is still replaced, MD99999999
        // has no mapping and stays, and md-assets is left alone. File maps to type S, like Image.
        extract(1, "us", "cmd-washer-bd87654321", "img", "Image", "/content/dam/md-assets/BD87654321.jpg");
        extract(2, "us", "cmd-washer-bd87654321", "title", "File", "/img/MD12345678_vs_MD99999999.jpg");

        Map<Integer, String> rows = run("", "", 50, "1");
        assertEquals("WM4000_HW|cmd-washer-bd87654321|new_img|/content/dam/md-assets/WM4000_HW.jpg|S", rows.get(1));
        assertEquals("WM4000_HW|cmd-washer-bd87654321|new_title|/img/OLED65_AUS_vs_MD99999999.jpg|S", rows.get(2));
    }

    @Test
    void narrowsByTypeAndPageWithinTheLocale() throws Exception {
        extract(1, "us", "p1", "title", "Text", "a");
        extract(2, "us", "p2", "img", "Image", "/b.jpg");
        extract(3, "us", "p3", "opt", "SelectSingle", "y");
        extract(4, "uk", "p4", "img", "Image", "/d.jpg");

        // The type and page lists each narrow the result and combine as an intersection; p4 never
        // shows because it is uk.
        assertEquals(Set.of("p1", "p2"), pages(run("", "Text,Image", 50, "1")));
        assertEquals(Set.of("p1"), pages(run("p1,p4", "", 50, "1")));
        assertEquals(Set.of("p1"), pages(run("p1,p3,p4", "Text,Image", 50, "1")));
    }

    @Test
    void pagesInDescendingOrder() throws Exception {
        extract(1, "us", "p1", "title", "Text", "a");
        extract(2, "us", "p2", "title", "Text", "b");
        extract(3, "us", "p3", "title", "Text", "c");

        // With one page per run, pages come newest first: page 1 gives p3 and page 2 gives p2;
        // page 0 gives the same as page 1.
        assertEquals(Set.of("p3"), pages(run("", "", 1, "1")));
        assertEquals(Set.of("p2"), pages(run("", "", 1, "2")));
        assertEquals(Set.of("p3"), pages(run("", "", 1, "0")));
    }

    @Test
    void secondRunUpdatesTheSameRow() throws Exception {
        extract(1, "us", "p1", "title", "Text", "old");
        start("", "", 50, "1");
        exec("update mig_pdp_extract set val = 'new' where seq = 1");

        // The second run must rewrite row 1 in place, not add a second row.
        assertEquals(Map.of(1, "p1|p1|new_title|new|E"), run("", "", 50, "1"));
    }
}
