/*
 * Tests AppUser under Robolectric: parsing server JSON into a User, saving and reloading it, the
 * account history, the once-a-day records, and the VIP 30-day rule. TestServer.resetAppUser runs
 * before each test and again inside the first test. Each time, the saved user and login flag come
 * back, which shows the reset reloads from stored settings.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydero.seeklove2.bean.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUserTest {

    @Before
    public void setUp() throws Exception {
        TestServer.resetAppUser();
    }

    private static void parse(String msg) throws Exception {
        // parseUser reads the user from the "msg" key, so every sample is wrapped under it.
        AppUser.getInstance().parseUser(new JSONObject().put("msg", new JSONObject(msg)));
    }

    @Test
    public void serverUserIsSavedAndLoadedBackOnceLoggedIn() throws Exception {
        // The sample mixes number strings ("12", "2", "3") with real numbers to check that parsing
        // converts both; job and education sit in "ext".
        parse("{\"id\":\"12\",\"password\":\"pw\",\"nickname\":\"小林\",\"sex\":0,\"head_image\":\"http://h/a.jpg\",\"head_image_status\":\"1\","
                + "\"vip\":\"2\",\"height\":\"170\",\"marry\":\"1\",\"gift_count\":\"3\",\"vip_buy_time\":1000,"
                + "\"ext\":{\"job\":\"2\",\"education\":\"3\"}}");
        AppUser.getInstance().saveUser();
        AppUser.getInstance().setLogin(true);

        TestServer.resetAppUser();
        assertTrue(AppUser.getInstance().isLogin());
        User user = AppUser.getInstance().getUser();
        assertEquals(12, user.getId());
        assertEquals("pw", user.getPassword());
        assertEquals("小林", user.getNickName());
        assertEquals(0, user.getSex());
        assertEquals("http://h/a.jpg", user.getAvatarUrl());
        assertEquals("1", user.getAvatarStatus());
        assertEquals(2, user.getVipType());
        assertEquals("170", user.getHeight());
        assertEquals("1", user.getMarried());
        assertEquals("2", user.getJob());
        assertEquals("3", user.getEducation());
        assertEquals(3, user.getGiftCount());
        assertEquals(1000, user.getVipBuyTime());

        // A response with no "msg" must leave the current user as it was, still id 12.
        AppUser.getInstance().parseUser(new JSONObject("{}"));
        assertEquals(12, AppUser.getInstance().getUser().getId());
    }

    @Test
    public void accountHistoryKeepsOneEntryPerUidNewestLast() throws Exception {
        // the first user comes without a password
        for (String user : new String[]{"\"id\":2", "\"id\":1,\"password\":\"p1\"", "\"id\":2,\"password\":\"p2\""}) {
            // Saves uids 2, 1, 2 in that order.
            parse("{" + user + ",\"ext\":{}}");
            AppUser.getInstance().saveUser();
        }
        // The history is a JSON array string under "account_history". The three saves leave two
        // entries: uid 1 first, then uid 2 moved to the end with its newest password "p2".
        JSONArray history = new JSONArray(AppUser.getInstance().getSettings().getString("account_history", ""));
        assertEquals(2, history.length());
        assertEquals(1, history.getJSONObject(0).getInt("uid"));
        assertEquals("p2", history.getJSONObject(1).getString("password"));
    }

    @Test
    public void onceADayRecordsHoldTodayForTheirUserOnly() throws Exception {
        // Marking the lock and say-hello dates for uid 1 flips only those two checks.
        // canOneKeyNearby stays true, and uid 2 starts fresh.
        parse("{\"id\":1,\"ext\":{}}");
        assertFalse(AppUser.getInstance().isLock());
        assertTrue(AppUser.getInstance().canOneKeySayHello());
        AppUser.getInstance().setLockDate();
        AppUser.getInstance().setOneKeySayHelloDate();
        assertTrue(AppUser.getInstance().isLock());
        assertFalse(AppUser.getInstance().canOneKeySayHello());
        assertTrue(AppUser.getInstance().canOneKeyNearby());

        parse("{\"id\":2,\"ext\":{}}");
        assertFalse(AppUser.getInstance().isLock());
        assertTrue(AppUser.getInstance().canOneKeySayHello());
    }

    @Test
    public void vipCountsAsPassed30DaysFromTheThirtiethDay() throws Exception {
        // vip_buy_time is in seconds. 31 days ago counts as passed, 29 days ago does not, and a
        // user without the field has neither passed nor any VIP record.
        long now = System.currentTimeMillis() / 1000;
        parse("{\"id\":1,\"ext\":{},\"vip_buy_time\":" + (now - 31 * 86400) + "}");
        assertTrue(AppUser.getInstance().isVipPassed30Days());
        parse("{\"id\":1,\"ext\":{},\"vip_buy_time\":" + (now - 29 * 86400) + "}");
        assertFalse(AppUser.getInstance().isVipPassed30Days());
        parse("{\"id\":1,\"ext\":{}}");
        assertFalse(AppUser.getInstance().isVipPassed30Days());
        assertFalse(AppUser.getInstance().hasVipRecord());
    }
}
