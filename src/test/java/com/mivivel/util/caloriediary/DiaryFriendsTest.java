/*
 * Tests the diary, user-info, community and friend actions against a database that the tests fill
 * with seed and read with db. Lua calls go through enterprise.call, and answers come back as
 * recorded events read with got. fields joins several event fields into one string, and pushed
 * reads the single generated child under a push node. The friend tests share seedFriends, which
 * stores one public and one private user with steps and calories, registers every friend event and
 * signs in as me.
 */
package com.mivivel.util.caloriediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** Food diary, user info, community food and barcodes, and friends, in the Realtime Database. */
public class DiaryFriendsTest extends AppTest {

    /** The one child of a node written with push(). */
    private Object pushed(String path) {
        // Push keys are generated and cannot be known ahead of time, so the helper checks that
        // exactly one child exists and returns its value.
        Map<?, ?> children = (Map<?, ?>) db(path);
        assertEquals(1, children.size());
        return children.values().iterator().next();
    }

    /** Fields of the last event of that name, joined by spaces. */
    private String fields(String name, String... fields) {
        StringBuilder sb = new StringBuilder();
        // A missing field is appended as the text null, as in privacy null when a search finds a
        // private user.
        for (String f : fields) sb.append(sb.length() > 0 ? " " : "").append(got(name, f));
        return sb.toString();
    }

    @Test
    public void diaryEntriesAreWrittenAndTheDayListenerReportsThem() {
        // The day listener watches one day for the signed-in user and turns each add, change and
        // removal into an entryAdded, entryChanged or entryRemoved event.
        lua("record('entryAdded') record('entryChanged') record('entryRemoved') enterprise.call('setMyUid', 'u1')"
                + " enterprise.call('setupThisDayListener', '2024-05-01')");
        // Entries are stored by their uid under the day and meal name, and nested tables such as
        // fat reach the event as nested fields.
        lua("enterprise.call('addFirebaseEntry', '2024-05-01', 'lunch', {uid = 'e1', food = 'rice', cal = 100, fat = {g = 3}})");
        assertEquals("rice", db("user/u1/entries/2024-05-01/lunch/e1/food"));
        assertEquals("lunch rice 3", fields("entryAdded", "mealName", "food", "fat.g"));
        // The update merges into the entry: cal changes to 150 while food stays rice, as the
        // change event shows.
        lua("enterprise.call('updateFirebaseEntry', '2024-05-01', 'lunch', {uid = 'e1', cal = 150})");
        assertEquals(150L, db("user/u1/entries/2024-05-01/lunch/e1/cal"));
        assertEquals("150 rice", fields("entryChanged", "cal", "food"));
        // Deleting the only entry leaves the entries node empty, and the Realtime Database drops
        // empty nodes, so the whole path reads null.
        lua("enterprise.call('deleteFirebaseEntry', '2024-05-01', 'lunch', 'e1')");
        assertNull(db("user/u1/entries"));
        // The removal event carries the entry's last value, 150.
        assertEquals("150", got("entryRemoved", "cal"));
        // a new day: the old day's entries are no longer reported
        lua("enterprise.call('setupThisDayListener', '2024-05-02')"
                + " enterprise.call('addFirebaseEntry', '2024-05-01', 'dinner', {uid = 'e2', food = 'soup'})");
        // The new entry belongs to the old day, which is no longer watched, so the last entryAdded
        // still names lunch.
        assertEquals("lunch", got("entryAdded", "mealName"));
        seed("user/u1/recent/r1", "rice");
        lua("enterprise.call('removeRecentOnFirebase', 'u1')");
        assertNull(db("user/u1/recent"));
        // nobody signed in: nothing is written
        lua("enterprise.call('isLoggedOut') enterprise.call('addFirebaseEntry', '2024-05-03', 'lunch', {uid = 'e3'})");
        // After isLoggedOut the add is not stored.
        assertNull(db("user/u1/entries/2024-05-03"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void userInfoIsWritten() {
        // sendUserInfoToFirebase, setPrivacy and updateInfoToUsersInfo all merge into the same
        // usersInfo/u2 record. updateInfoToUsersInfo also copies the info under v3/users by its
        // two area arguments, and updateToPathPush and sendAdminUpdateInfo add pushed children.
        lua("enterprise.call('setMyUid', 'u2')"
                + " enterprise.call('sendUserInfoToFirebase', {email = 'a@b.cd', displayName = 'Ann', gender = 'f', progress = 0.5})"
                + " enterprise.call('setPrivacy', 'yes')"
                + " enterprise.call('updateInfoToUsersInfo', 'u2', {province = 'BKK'}, 'BKK', 'Bangrak')"
                + " enterprise.call('updateToPath', 'settings/x', {a = 1})"
                + " enterprise.call('updateToPathPush', 'logs', {b = 'c'})"
                + " enterprise.call('sendAdminUpdateInfo', {plan = 'year'}, 'u2')"
                + " enterprise.call('sendGarminInfo', 'u2', 'tok', 'sec')"
                + " enterprise.call('updatev3Path', 'v3/count', 7)");
        Map<String, Object> info = (Map<String, Object>) db("usersInfo/u2");
        assertEquals("a@b.cd Ann f 0.5 yes BKK", info.get("email") + " " + info.get("displayName") + " " + info.get("gender")
                + " " + info.get("progress") + " " + info.get("privacy") + " " + info.get("province"));
        assertEquals("BKK", db("v3/users/BKK/Bangrak/info/province"));
        assertEquals(1L, db("settings/x/a"));
        // Pushed values are compared in Java Map text form, such as {b=c}.
        assertEquals("{b=c} {plan=year}", pushed("logs") + " " + pushed("admin/upgraded/u2"));
        assertEquals("tok sec", db("tracker/garmin/u2/token") + " " + db("tracker/garmin/u2/secret"));
        assertEquals(7L, db("v3/count"));
    }

    @Test
    public void communityFoodAndBarcodesAreWritten() {
        // Each community writer pushes under its own path. suggestFood pushes under its key,
        // sendPremiumBarcodeInfoToFirebase keys by its second argument, and sendNoFoodResult
        // stores the first argument under the second.
        lua("enterprise.call('suggestFood', 'k1', 'Pad Thai')"
                + " enterprise.call('sendNutritionInfoToFirebase', {code = '885'}, 'barcode')"
                + " enterprise.call('sendBarcodeInfoToFirebase', {code = '886'}, '886')"
                + " enterprise.call('sendPremiumBarcodeInfoToFirebase', {code = '887'}, '887')"
                + " enterprise.call('sendMyFoodToFirebase', {name = 'soup'})"
                + " enterprise.call('sendMyBarcodeToCommunity', {code = '888'})"
                + " enterprise.call('sendNoFoodResult', 'pixel', 'ann')");
        assertEquals("Pad Thai", pushed("community/suggestFood/k1"));
        assertEquals("{code=885} {code=886} {code=887} {name=soup} {code=888}", pushed("inhouse/gatherer/barcode/all") + " "
                + pushed("community/barcode/all") + " " + pushed("inhouse/barcode/887") + " " + pushed("community/myFood/all")
                + " " + pushed("community/myBarcode/all"));
        assertEquals("pixel", pushed("noFoodResult/ann"));
    }

    @Test
    public void communityReadsAnswerWithStoredDataOrTheirMissingPath() {
        lua("record('getGathererCount') record('checkIfDuplicated') record('getPopularFood') record('getPopularSearch')"
                + " record('checkBarcodeVersion') enterprise.call('getGathererCount', 'g1')");
        // With no count stored, the gatherer count reads as 1.
        assertEquals("1", got("getGathererCount", "count"));
        lua("enterprise.call('addCountToThisGatherer', 'g1')");
        lua("enterprise.call('addCountToThisGatherer', 'g1')");
        // Each add raises the stored count by one, so two calls from nothing give 2.
        assertEquals(2L, db("inhouse/gatherer/infos/g1/count"));
        lua("enterprise.call('getGathererCount', 'g1') enterprise.call('checkIfDuplicated', '885')"
                + " enterprise.call('getPopularFood', 'all') enterprise.call('checkBarcodeVersion') enterprise.call('getPopularSearch')");
        // With empty nodes, checkIfDuplicated answers no, getPopularFood answers failed,
        // checkBarcodeVersion answers 0, and getPopularSearch sends no event at all.
        assertEquals("2 no failed 0", got("getGathererCount", "count") + " " + got("checkIfDuplicated", "duplicated")
                + " " + got("getPopularFood", "status") + " " + got("checkBarcodeVersion", "barcodeVersion"));
        assertNull(got("getPopularSearch", "name"));
        // A stored gatherer entry with code 885 makes the duplicate check answer yes.
        seed("inhouse/gatherer/all/x", Map.of("code", "885"));
        seed("popularFood/all", Map.of("f1", Map.of("name", "rice", "numUsers", 5), "f2", Map.of("name", "egg", "numUsers", 9)));
        seed("popularSearch", Map.of("a", "noodle"));
        seed("barcodeVersion", 4);
        lua("enterprise.call('checkIfDuplicated', '885') enterprise.call('getPopularFood', 'all')"
                + " enterprise.call('checkBarcodeVersion') enterprise.call('getPopularSearch')");
        // getPopularFood answers complete with its info keyed by food id, so f2 gives egg.
        assertEquals("yes complete egg 4 noodle", got("checkIfDuplicated", "duplicated") + " " + fields("getPopularFood", "status", "info.f2.name")
                + " " + got("checkBarcodeVersion", "barcodeVersion") + " " + got("getPopularSearch", "info.a"));
    }

    private void seedFriends() {
        // u3 is public, with privacy no, a profile image, steps and calories for one day. u4 has
        // privacy yes.
        Map<String, Object> fay = new HashMap<>(Map.of("email", "f@x.io", "displayName", "Fay", "progress", 0.4, "privacy", "no"));
        fay.put("profileImage", "http://img/fay");
        seed("usersInfo/u3", fay);
        seed("usersInfo/u4", Map.of("email", "p@x.io", "privacy", "yes"));
        seed("user/u3/step", Map.of("2024-05-01", 5000));
        seed("user/u3/calorie", Map.of("2024-05-01", 1800));
        lua("record('findFriendWithEmail') record('findFriendWithUid') record('findUserUIDWithEmail') record('getMyFriends')"
                + " record('getAllFriendsSteps') record('getFriendCalorieAndSteps') record('getFriendProfileImage')"
                + " record('getUserStepsAndProgress') record('getSupport') enterprise.call('setMyUid', 'me')");
    }

    private String found(String action, String arg) {
        // The previous event is cleared first, so a query that sends nothing cannot leave an old
        // answer to compare. The helper returns the status and uid fields.
        lua("events." + action + " = nil enterprise.call('" + action + "', '" + arg + "')");
        return fields(action, "status", "uid");
    }

    @Test
    public void friendsAreFoundByEmailOrUidUnlessPrivate() {
        seedFriends();
        // A public user answers complete with the uid, a private one answers privacy with no uid,
        // and an unknown one answers failed.
        assertEquals("complete u3", found("findFriendWithEmail", "f@x.io"));
        assertEquals("Fay", got("findFriendWithEmail", "info.displayName"));
        assertEquals("privacy null", found("findFriendWithEmail", "p@x.io"));
        assertEquals("failed null", found("findFriendWithEmail", "no@x.io"));
        assertEquals("complete u3", found("findFriendWithUid", "u3"));
        assertEquals("f@x.io", got("findFriendWithUid", "info.email"));
        assertEquals("privacy null", found("findFriendWithUid", "u4"));
        assertEquals("failed null", found("findFriendWithUid", "u9"));
        // The uid lookup answers found rather than complete.
        assertEquals("found u3", found("findUserUIDWithEmail", "f@x.io"));
        assertEquals("failed null", found("findUserUIDWithEmail", "no@x.io"));
    }

    @Test
    public void friendsAreAddedListedAndRemoved() {
        seedFriends();
        // addFriend stores the friend's fields under me's friends by the friend's uid, and
        // getMyFriends reads them back.
        lua("enterprise.call('addFriend', {uid = 'u3', displayName = 'Fay'}) enterprise.call('getMyFriends', 'me')");
        assertEquals("Fay", db("usersInfo/me/friends/u3/displayName"));
        assertEquals("complete Fay", fields("getMyFriends", "status", "info.u3.displayName"));
        // Unfriending the only friend removes the friends node, after which getMyFriends answers
        // failed.
        lua("enterprise.call('unfriend', 'u3') enterprise.call('getMyFriends', 'me')");
        assertNull(db("usersInfo/me/friends"));
        assertEquals("failed", got("getMyFriends", "status"));
        lua("enterprise.call('getSupport')");
        // With no support stored, getSupport answers 0, and each sendSupportToThisUser adds one,
        // so two calls give 2.
        assertEquals("0", got("getSupport", "support"));
        lua("enterprise.call('sendSupportToThisUser', 'me')");
        lua("enterprise.call('sendSupportToThisUser', 'me')");
        lua("enterprise.call('getSupport')");
        assertEquals(2L, db("usersInfo/me/support"));
        assertEquals("2", got("getSupport", "support"));
    }

    @Test
    public void friendsStepsCaloriesAndImagesComeFromTheirNodes() {
        seedFriends();
        // getAllFriendsSteps takes a table of uids and answers steps keyed by uid and then day.
        // The other reads combine the friend's step and calorie nodes with the progress value from
        // usersInfo.
        lua("enterprise.call('getAllFriendsSteps', {u3 = true}) enterprise.call('getFriendCalorieAndSteps', 'u3')"
                + " enterprise.call('getFriendProfileImage', 'u3') enterprise.call('getUserStepsAndProgress', 'u3')");
        // Bracket form is used because the day key contains dashes.
        String day = "['2024-05-01']";
        assertEquals("5000", got("getAllFriendsSteps", "info.u3" + day));
        assertEquals("complete 1800 5000 0.4", fields("getFriendCalorieAndSteps", "status", "calories" + day, "steps" + day, "progress"));
        assertEquals("u3 http://img/fay", fields("getFriendProfileImage", "fuid", "profileImage"));
        assertEquals("complete 5000 0.4", fields("getUserStepsAndProgress", "status", "steps" + day, "progress"));
        // For the private user u4, the calorie and step read answers protected and the image
        // answer carries no fuid.
        lua("enterprise.call('getFriendCalorieAndSteps', 'u4') enterprise.call('getFriendProfileImage', 'u4')");
        assertEquals("protected", got("getFriendCalorieAndSteps", "status"));
        assertNull(got("getFriendProfileImage", "fuid"));
    }

    @Test
    public void sendRuntimeEventPutsItsInfoOnTheEvent() {
        lua("record('ping')");
        // Called straight from Java, the map becomes the event's info field, and it reaches Lua
        // once idle runs the queued work.
        ProFirebase.sendRuntimeEvent("ping", new HashMap<>(Map.of("a", "b")), "info");
        idle();
        assertEquals("b", got("ping", "info.a"));
    }
}
