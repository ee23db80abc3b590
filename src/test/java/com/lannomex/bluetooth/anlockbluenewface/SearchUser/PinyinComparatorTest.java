package com.lannomex.bluetooth.anlockbluenewface.SearchUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PinyinComparatorTest {

    @Test
    public void chineseAndLatinNamesSortByPinyin() {
        CharacterParser parser = CharacterParser.getInstance();
        List<SortModel> list = new ArrayList<SortModel>();
        for (String name : new String[]{"张三", "123", "Bob", "李四", "阿明", "alice", "王五"}) {
            SortModel model = new SortModel();
            model.setName(name);
            // the user list's rule: first pinyin letter, "#" for anything else
            String letter = parser.getSelling(name).substring(0, 1).toUpperCase();
            model.setSortLetters(letter.matches("[A-Z]") ? letter : "#");
            list.add(model);
        }
        Collections.sort(list, new PinyinComparator());

        List<String> names = new ArrayList<String>();
        for (SortModel model : list) {
            names.add(model.getName());
        }
        assertEquals(Arrays.asList("alice", "阿明", "Bob", "李四", "王五", "张三", "123"), names);
        // the search box matches a pinyin prefix
        assertTrue(parser.getSelling("张三").startsWith("zhang"));
    }
}
