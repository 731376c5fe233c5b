/*
 * Reads a properties file (args[0]) and a page number (args[1]), then selects one window of
 * distinct pages for a locale from mig_pdp_extract. For each page it resolves a replacement page
 * id through mig_sku_mapping when the page contains an md or bd code. It then joins the page's
 * extract rows with mig_component_mapping, keeps those that have a to_be_attr, and rewrites their
 * values: decoding, option lookups in mig_adobe_mapping, and code substitution plus character
 * replacement in File and Image paths. The results are upserted into MIG_PDP_MAPPING in batches.
 * orClause only builds placeholder groups, and main must bind values in the order it lays them
 * out; any exception prints a trace and exits with status 1.
 */
package com.lge.mapping;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class lg_pdp_mapping {


    /**
     * A missing argument throws ArrayIndexOutOfBoundsException, which the catch at the end turns
     * into exit status 1, as it does every other failure in this method.
     */
    public static void main(String args[]) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String logic_type = "";
        // Always true, so the insert-check block prints the page for every row.
        Boolean debug = true;
        try {
            Properties props = new Properties();
            // getProperty returns null for an absent key, so a missing pageList or type makes the
            // equals calls below throw NullPointerException, and the run ends in the catch.
            props.load(new FileInputStream(args[0]));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            System.out.println("Driver okay");
            String url = props.getProperty("db.url");
            String id = props.getProperty("db.id");
            String pw = props.getProperty("db.pw");

            conn = DriverManager.getConnection(url, id, pw);
            System.out.println("Connection Made");

            String ex_extract = null;
            String locale = props.getProperty("locale");
            String pageList = props.getProperty("pageList");
            String intype = props.getProperty("type");

            System.out.println("pageList :: "+pageList);

            // Page 0 is treated as page 1, then the page becomes a zero-based window index; with
            // page 3 and count 100, start is 200 and "limit 200, 100" returns the 201st to 300th
            // pages.
            int page = Integer.parseInt(args[1]);
            if(page == 0) {
                page = 1;
            }

            page--;

            int count = Integer.parseInt(props.getProperty("count"));

            int start = page * count;

            // Bind values are added in the order their placeholders appear in the query text:
            // locale first, then pages, then types.
            ArrayList<String> ex_params = new ArrayList<>();
            // An empty pageList or type means no filter on that column, which gives four query
            // shapes; split with -1 keeps trailing empties, so "a,b," binds three values, the last
            // being "".
            if(pageList.equals("")) {
                if(intype.equals("")) {
                    ex_extract = "select distinct page from mig_pdp_extract where locale = ? order by page desc limit "+start+", " +count+";";
                    ex_params.add(locale);
                } else {
                    String[] types = intype.split(",", -1);
                    ex_extract = "select distinct page from mig_pdp_extract where locale = ? and "+orClause("type", types)+" order by page desc limit "+start+", " +count+";";
                    ex_params.add(locale);
                    for(String t : types) {
                        ex_params.add(t);
                    }
                }
            } else {
                String[] pages = pageList.split(",", -1);
                if(intype.equals("")) {
                    ex_extract = "select distinct page from mig_pdp_extract where locale = ? and "+orClause("page", pages)+" order by page desc limit "+start+", " +count+";";
                    ex_params.add(locale);
                    for(String pg : pages) {
                        ex_params.add(pg);
                    }
                } else {
                    String[] types = intype.split(",", -1);
                    // With both filters, the subquery narrows by locale and page list, and the
                    // outer query filters by type before paging.
                    ex_extract = "select distinct(a.page) from (select * from mig_pdp_extract where locale = ? and "+orClause("page", pages)+") a where "+orClause("type", types)+" order by page desc limit "+start+", " +count+";";
                    ex_params.add(locale);
                    for(String pg : pages) {
                        ex_params.add(pg);
                    }
                    for(String t : types) {
                        ex_params.add(t);
                    }
                }
            }
            System.out.println("ex_extract :: "+ex_extract);

            // Only strings are bound; start and count are ints concatenated into the limit clause.
            PreparedStatement pstmt1 = conn.prepareStatement(ex_extract);
            for(int k = 0; k < ex_params.size(); k++) {
                pstmt1.setString(k + 1, ex_params.get(k));
            }

            ResultSet rs1 = pstmt1.executeQuery();

            ArrayList<String> mdList = new ArrayList<>();

            // Matches "md" or "bd" in either case followed by exactly eight digits, anywhere in
            // the string.
            Pattern p = Pattern.compile("[bB][dD]\\d{8}|[mM][dD]\\d{8}");
            Matcher p_page = null;
            Matcher p_val = null;

            while(rs1.next()) {
                mdList.add(rs1.getString(1));
            }

            long before = System.currentTimeMillis();
            System.out.println("======================== START ========================");
            System.out.println("시작시간 :: "+sdf.format(before));
            System.out.println("======================== START ========================");

            ArrayList<Map<String, String>> mappedRows = new ArrayList<>();
            String extract = "";
            // sku_page starts as the page key and is replaced only when a code in the key maps to
            // a non-empty sku.
            for(String key : mdList) {

                String sku = "";
                String sku_page = key;
                System.out.println("before :: "+sku_page);

                // Only the first code found in the key is looked up.
                p_page = p.matcher(key);
                if(p_page.find()) {
                    // The lookup column follows the matched code: md codes through model_id, bd
                    // codes through original_model_id.
                    if(p_page.group().toLowerCase().indexOf("md") > -1) {
                        pstmt = conn.prepareStatement("select replace(sku,'.','_') sku from mig_sku_mapping where sku is not null and LOWER(model_id) = '"+p_page.group().toLowerCase()+"';");
                        rs = pstmt.executeQuery();
                        // If several mapping rows match, the last one read wins; replace turns
                        // dots into underscores, so "A.B" comes back as "A_B".
                        while(rs.next()){
                            sku = rs.getString(1);
                        }
                        if(!sku.equals("")) {
                            sku_page = sku;
                        }
                    } else {
                        pstmt = conn.prepareStatement("select replace(sku,'.','_') sku from mig_sku_mapping where sku is not null and lower(original_model_id) = '"+p_page.group().toLowerCase()+"';");
                        rs = pstmt.executeQuery();
                        while(rs.next()){
                            sku = rs.getString(1);
                        }
                        if(!sku.equals("")) {
                            sku_page = sku;
                        }
                    }
                    // Closing the statement also closes its result set under JDBC rules.
                    pstmt.close();
                    System.out.println("after :: "+sku_page);
                }


                // The extract query is bound with the original key, not sku_page, because
                // mig_pdp_extract stores as-is pages.
                extract = "select a.page,a.seq, a.locale, a.page, a.comp,a.comp_order,a.repli_order, a.attr, a.type, a.val, b.to_be_comp, b.to_be_attr from mig_pdp_extract a, mig_component_mapping b where a.attr=b.as_is_attr and a.comp = b.as_is_comp and a.page = ?;";
                // Closing the earlier statement also releases rs1 before the variable is reused.
                pstmt1.close();
                pstmt1 = conn.prepareStatement(extract);
                pstmt1.setString(1, key);
                rs1 = pstmt1.executeQuery();
                ResultSetMetaData metadata = rs1.getMetaData();

                Map<String, String> row = null;
                while (rs1.next()) {
                    // Columns are keyed by label; "page" is selected twice, so the second put
                    // overwrites the first with the same value.
                    row = new HashMap<>();

                    for(int i = 0; i < metadata.getColumnCount(); i++){
                        row.put(metadata.getColumnLabel(i+1), rs1.getString(i+1));
                    }


                    // only rows with a mapped to-be attribute are migrated
                    if(row.get("to_be_attr") != null && !row.get("to_be_attr").equals("")) {
                        // The resolved page travels with the row under "sku" and becomes the to-be
                        // page column of the insert.
                        row.put("sku", sku_page);
                        mappedRows.add(row);
                    }
                }

            }

            // On a duplicate unique key, the listed columns are overwritten instead of a new row
            // being added, so rerunning a window updates earlier results.
            String insert_mapping = "INSERT INTO MIG_PDP_MAPPING(ext_no,locale,page,as_is_page,as_is_comp,to_be_comp,comp_order,repli_order,as_is_attr,to_be_attr,val,type) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?) " +
                    "on DUPLICATE KEY UPDATE locale=?,page=?,as_is_page=?,as_is_comp=?,to_be_comp=?,comp_order=?,repli_order=?,as_is_attr=?,to_be_attr=?,val=?,type=?;";

            // A 1-based row counter that decides when a batch is flushed.
            int i = 1;
            pstmt = conn.prepareStatement(insert_mapping);
            PreparedStatement pstmt2 = null;
            for(Map<String, String> row : mappedRows) {
                String sku = "";
                // "E" stays unless a code is found in a File or Image value; then it becomes "S"
                // even when no sku was found for that code.
                logic_type = "E";

                String seq = row.get("seq");
                String ext_locale = row.get("locale");
                String ext_comp = row.get("comp");
                String ext_attr = row.get("attr");
                String ext_type = row.get("type");
                String ext_val = row.get("val");
                String to_be_comp = row.get("to_be_comp");
                String as_is_page = row.get("page");
                String to_be_page = row.get("sku");
                String comp_order = row.get("comp_order");
                String repli_order = row.get("repli_order");
                String to_be_attr = row.get("to_be_attr");

                // URL-decode, escaping stray '%' on failure, then unescape HTML entities
                String val_utf = null;
                // The single-argument decode throws IllegalArgumentException on a malformed
                // escape; the fallback escapes every '%', so "100% off" decodes to "100% off"
                // instead of failing. Decoding also turns '+' into a space.
                try {
                    val_utf = URLDecoder.decode(ext_val);
                    ext_val = StringEscapeUtils.unescapeHtml4(val_utf);
                } catch (Exception e) {
                    ext_val = ext_val.replace("%", "%25");
                    val_utf = URLDecoder.decode(ext_val);
                    ext_val = StringEscapeUtils.unescapeHtml4(val_utf);
                }

                // Option-type values are translated by key; with no matching row, the decoded
                // value is kept.
                if(ext_type.equals("CheckboxGroup") || ext_type.equals("RadioGroup") || ext_type.equals("SelectSingle")) {
                    extract = "select val from mig_adobe_mapping where as_is_attr=? and as_is_comp=? and `key` = ?;";
                    pstmt1.close();
                    pstmt1 = conn.prepareStatement(extract);
                    pstmt1.setString(1, ext_attr);
                    pstmt1.setString(2, ext_comp);
                    pstmt1.setString(3, ext_val);
                    rs1 = pstmt1.executeQuery();

                    if(rs1.next()) {
                        ext_val = rs1.getString(1);
                    }
                }

                // Empty values on alt-text attributes skip the path rewrite; every other File or
                // Image value is processed.
                if((ext_type.equals("File") || ext_type.equals("Image")) && !(ext_val.equals("") && ext_attr.contains("_alt"))) {
                    p_val = p.matcher(ext_val);
                    // The matcher keeps scanning the value as it was before replacement, so each
                    // code in the original string is visited even after earlier codes were
                    // replaced.
                    while(p_val.find()) {
                        String md_cd = p_val.group();
                        sku = "";
                        // As with pages, the column follows the current match.
                        if(md_cd.toLowerCase().indexOf("md") > -1) {
                            pstmt2 = conn.prepareStatement("select replace(sku,'.','_') sku from mig_sku_mapping where sku is not null and LOWER(model_id) = '"+md_cd.toLowerCase()+"';");
                            rs = pstmt2.executeQuery();
                            while(rs.next()){
                                sku = rs.getString(1);
                            }
                            if(!sku.equals("")) {
                                // md_cd holds only letters and digits, so as a regex it matches
                                // itself literally and replaces every occurrence.
                                ext_val = RegExUtils.replaceAll(ext_val,md_cd,sku);
                            }
                        } else {
                            pstmt2 = conn.prepareStatement("select replace(sku,'.','_') sku from mig_sku_mapping where sku is not null and lower(original_model_id) = '"+md_cd.toLowerCase()+"';");
                            rs = pstmt2.executeQuery();
                            while(rs.next()){
                                sku = rs.getString(1);
                            }
                            if(!sku.equals("")) {
                                ext_val = RegExUtils.replaceAll(ext_val,md_cd,sku);
                            }
                            System.out.println("after :: "+to_be_page);
                        }
                        pstmt2.close();
                        logic_type = "S";
                    }
                    // sanitize special characters in the path and the file name separately
                    if(ext_val.lastIndexOf("/") > 0) {
                        String to_be_dropterm = ext_val.substring(ext_val.lastIndexOf("/")+1, ext_val.length());
                        String to_be_path = ext_val.substring(0, ext_val.lastIndexOf("/")+1);
                        to_be_path = RegExUtils.replaceAll(to_be_path,"[\\\\%#{}^;+:*?.|&\\t\\[\\] ]", "_");
                        to_be_dropterm = RegExUtils.replaceAll(to_be_dropterm,"[*/:\\[\\]\\\\|#%{}?&]", "_");
                        ext_val = to_be_path + to_be_dropterm;
                    }
                }


                if(debug) {
                    System.out.println("==================insert 확인용==================");
                    System.out.println("sku :: "+to_be_page);
                    System.out.println("==================insert 확인끝==================");
                }

                // Parameters 1 to 12 fill the insert columns; 13 to 23 repeat all of them but
                // ext_no for the update clause, so both lists must stay in the column order of the
                // SQL.
                pstmt.setString(1, seq);
                pstmt.setString(2, ext_locale);
                pstmt.setString(3, to_be_page);
                pstmt.setString(4, as_is_page);
                pstmt.setString(5, ext_comp);
                pstmt.setString(6, to_be_comp);
                pstmt.setString(7, comp_order);
                pstmt.setString(8, repli_order);
                pstmt.setString(9, ext_attr);
                pstmt.setString(10, to_be_attr);
                pstmt.setString(11, ext_val);
                pstmt.setString(12, logic_type);

                pstmt.setString(13, ext_locale);
                pstmt.setString(14, to_be_page);
                pstmt.setString(15, as_is_page);
                pstmt.setString(16, ext_comp);
                pstmt.setString(17, to_be_comp);
                pstmt.setString(18, comp_order);
                pstmt.setString(19, repli_order);
                pstmt.setString(20, ext_attr);
                pstmt.setString(21, to_be_attr);
                pstmt.setString(22, ext_val);
                pstmt.setString(23, logic_type);

                pstmt.addBatch();
                pstmt.clearParameters();
                // Flushes every 500 rows and at the last row; with 1200 rows, batches go out at
                // rows 500, 1000 and 1200.
                if(i%500 == 0 || i == mappedRows.size()) {
                    System.out.println("===============insert 시작 ::"+i);
                    pstmt.executeBatch();
                    pstmt.clearBatch();
                    i++;
                    System.out.println("===============insert 끝===============");
                } else {
                    i++;
                }
            }
            // After the final in-loop flush, this runs with whatever the batch still holds, which
            // is nothing once every row has been flushed.
            pstmt.executeBatch();
            pstmt.clearBatch();
            long after = System.currentTimeMillis();
            System.out.println("======================== END ========================");
            System.out.println("시작시간 :: "+sdf.format(before) + " , 종료시간 :: "+sdf.format(after));
            System.out.println("======================== END ========================");


            // Cleanup runs only on success; an exception skips straight to the catch, and
            // System.exit ends the process.
            if (pstmt != null && conn != null) {
                if(!pstmt.isClosed()){
                    pstmt.close();
                }
            }

            if (pstmt1 != null && conn != null) {
                if(!pstmt1.isClosed()){
                    pstmt1.close();
                }
            }

            if (conn != null) {
                if(!conn.isClosed()){
                    System.out.println("DB closed");
                    conn.close();
                }
            }
            System.out.println("!!!!!!!!!!!!!!!");

        } catch (Exception e) {
            System.out.println("연결 실패");
            e.printStackTrace();
            // A nonzero status lets a calling script detect that the window failed.
            System.exit(1);
        }
    }

    /**
     * Builds "(column = ? or column = ?)" with one placeholder per value, parenthesised so that a
     * preceding "locale = ? and" holds for every value, and the caller binds the values in the same
     * order. An empty array yields "()".
     */
    private static String orClause(String column, String[] values) {
        StringBuilder sb = new StringBuilder();
        // The column name goes into the SQL text unbound, so callers pass fixed names such as
        // "page" and "type"; only values become placeholders.
        for(int k = 0; k < values.length; k++) {
            if(k > 0) {
                sb.append(" or ");
            }
            sb.append(column).append(" = ?");
        }
        return "(" + sb + ")";
    }

}
