/*
 * Integration tests against the example databases. Paged item queries follow the firmId header to
 * another tenant's data, and sorted paging refuses fields, directions and columns outside its
 * rules with code 50002.
 */
package com.lx.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.POST;

import com.lx.entity.Var;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Needs the databases of src/test/resources/example.sql */
class DatabaseJobsTest extends ExampleTest {

    @Test
    void queriesGoToTheDatabaseOfTheTenant() {
        String token = login("tenant-reader");
        Map<String, Integer> page = Map.of("current", 1, "size", 10);
        // Without firmId the default database holds three items; with firm2 only one.
        assertThat(call(POST, "/items", token, null, page).get("total")).isEqualTo(3);
        Var firm2 = call(POST, "/items", token, "firm2", page);
        assertThat(firm2.get("total")).isEqualTo(1);
        assertThat(firm2.get("records").toString()).contains("firm2 pear");
    }

    @Test
    void pagesAreSortedAsAskedAndBadSortsRefused() {
        String token = login("pager");
        // Page 2 of size 2 over three rows holds the single remaining row, while total still
        // counts all three.
        Var secondPage = call(POST, "/items", token, null, Map.of("current", 2, "size", 2));
        assertThat(secondPage.get("total")).isEqualTo(3);
        assertThat((List<?>) secondPage.get("records")).hasSize(1);

        Var sorted = call(POST, "/items/sorted", token, null, Map.of("current", 1, "size", 2, "sortField", "name", "sortType", "DESC"));
        assertThat(sorted.get("total")).isEqualTo(3);
        assertThat(sorted.get("records").toString()).isEqualTo("[{name=cherry, id=2}, {name=banana, id=3}]");

        // A field containing a semicolon fails the field rule itself and is answered with that
        // rule's message.
        Var badField = call(POST, "/items/sorted", token, null, Map.of("current", 1, "size", 2, "sortField", "name;drop", "sortType", "DESC"));
        assertThat(badField.get("code")).isEqualTo(50002);
        assertThat(badField.getStr("message")).contains("排序字段不符合规则");
        Var badType = call(POST, "/items/sorted", token, null, Map.of("current", 1, "size", 2, "sortField", "name", "sortType", "RANDOM"));
        assertThat(badType.getStr("message")).contains("排序类型不符合规则");
        // price passes the field and type rules but fails ItemSort's column check, whose message
        // comes back.
        Var noColumn = call(POST, "/items/sorted", token, null, Map.of("current", 1, "size", 2, "sortField", "price", "sortType", "DESC"));
        assertThat(noColumn.get("code")).isEqualTo(50002);
        assertThat(noColumn.getStr("message")).contains("item 表没有此排序字段");
    }
}
