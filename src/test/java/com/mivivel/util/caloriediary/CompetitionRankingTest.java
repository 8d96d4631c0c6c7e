/*
 * Tests competition, step, ranking, settings, membership and step-challenge actions against a
 * database that the tests fill with seed and inspect with db. Each test registers the event names
 * it expects with record, makes Lua enterprise.call calls, and then compares event fields from got
 * and stored values from db. Most tests first call setMyUid, because writes such as steps,
 * competitions and premium records are keyed by the signed-in uid. After signOutOnly, the later
 * step write is not stored and the membership query sends no event.
 */
package com.mivivel.util.caloriediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mivivel.util.caloriediary.util.Siriraj;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

/** Competitions, steps and rankings, server settings, membership records and the step challenge. */
public class CompetitionRankingTest extends AppTest {

    @Test
    public void competitionIsStartedAnsweredWatchedAndRead() {
        // A single startCompetition call gives two views: the signed-in user reads waiting, and
        // the invited friend reads invited. The record itself is stored under the friend's uid.
        lua("for _, n in ipairs{'competitionChanged', 'isAbleToCompete', 'isFriendAbleToCompete', 'getCompetitionInfo'} do record(n) end\n"
                + "enterprise.call('setMyUid', 'me')\n"
                + "enterprise.call('startCompetition', {status = 'waiting', senderName = 'Ann'}, 'you')\n"
                + "enterprise.call('isAbleToCompete') enterprise.call('isFriendAbleToCompete', 'you')");
        assertEquals("Ann", db("user/you/competition/senderName"));
        assertEquals("waiting", got("isAbleToCompete", "status"));
        assertEquals("invited", got("isFriendAbleToCompete", "status"));

        // Once the listener is set up, each change to the competition record arrives as one
        // competitionChanged event carrying the changed key and its new value. Sending accepted
        // back changes the status key.
        lua("enterprise.call('setupCompetitionListener')\n"
                + "enterprise.call('sendCompetitionInfoBackToSender', 'accepted', 'me', 'Bee', 'female', 'b.png')");
        assertEquals("status", got("competitionChanged", "key"));
        assertEquals("accepted", got("competitionChanged", "value"));
        // Each change replaces the last recorded event, so got sees only the latest key and value,
        // here receiverGender.
        lua("enterprise.call('updateMyCompetitionGender', 'male')");
        assertEquals("receiverGender", got("competitionChanged", "key"));
        assertEquals("male", got("competitionChanged", "value"));

        // Two updates in a row leave only the later one, the profile image, in the recorded event.
        lua("enterprise.call('updateMyCompetitionDisplayName', 'Bea') enterprise.call('updateMyCompetitionProfileImage', 'c.png')");
        assertEquals("c.png", got("competitionChanged", "value"));
        // Status sent to the competitor or back to the sender is written under that other uid.
        // updateMyCompetitionStatus runs after removeCompetitionListener, so the
        // competitionChanged event still holds the earlier image.
        lua("enterprise.call('sendCompetitionStatusToCompetitor', 'accepted', 'you')\n"
                + "enterprise.call('sendCompetitionStatusBackToSender', 'running', 'ann')\n"
                + "enterprise.call('removeCompetitionListener') enterprise.call('updateMyCompetitionStatus', 'over')\n"
                + "enterprise.call('getCompetitionInfo')");
        assertEquals("accepted", db("user/you/competition/status"));
        assertEquals("running", db("user/ann/competition/status"));
        assertEquals("c.png", got("competitionChanged", "value")); // no event once removed
        // getCompetitionInfo reads the whole record, so it shows the status written after the
        // listener was removed and the gender set before.
        assertEquals("over", got("getCompetitionInfo", "status"));
        assertEquals("male", got("getCompetitionInfo", "receiverGender"));
    }

    @Test
    public void noCompetitionAnswersNotExist() {
        // Nothing is seeded, so no competition record exists for either user.
        lua("record('isAbleToCompete') record('isFriendAbleToCompete') record('getCompetitionInfo')\n"
                + "enterprise.call('setMyUid', 'me') enterprise.call('isAbleToCompete')\n"
                + "enterprise.call('isFriendAbleToCompete', 'you') enterprise.call('getCompetitionInfo')");
        // Both ability queries answer with the text not exist instead of a status.
        assertEquals("not exist", got("isAbleToCompete", "status"));
        assertEquals("not exist", got("isFriendAbleToCompete", "status"));
        // The name field shows that the event arrived, and the missing status shows that it
        // carried no record.
        assertEquals("getCompetitionInfo", got("getCompetitionInfo", "name"));
        assertNull(got("getCompetitionInfo", "status"));
    }

    @Test
    public void stepsCaloriesAndWeightLossAreStoredAndRead() {
        // Seeding 10 before sendWeightLoss 3 shows the loss is added to the stored total (10 + 3 =
        // 13) rather than written over it.
        seed("weightChange/amount", 10);
        // Steps and calories are filed by day key under the user. getUserStep answers with a table
        // from day key to steps, which eval indexes with the day key in Lua.
        lua("record('getUserStep') enterprise.call('setMyUid', 'me')\n"
                + "enterprise.call('sendStepToFirebase', '2024-01-02', 1234) enterprise.call('sendDayCalorieToFirebase', '2024-01-02', 1800)\n"
                + "enterprise.call('sendWeightLoss', 3) enterprise.call('getUserStep', 'me')");
        assertEquals(1800L, db("user/me/calorie/2024-01-02"));
        assertEquals(13L, db("weightChange/amount"));
        assertEquals("1234", eval("events.getUserStep.info['2024-01-02']"));

        // With the user signed out, the new day's steps are not written.
        lua("enterprise.call('signOutOnly') enterprise.call('sendStepToFirebase', '2024-01-03', 99)");
        assertNull(db("user/me/step/2024-01-03"));
    }

    @Test
    public void rankingsAnswerWithTheStoredWalkers() {
        // Only the top-three node is seeded. Every other walker entry below is written by the
        // calls that follow, in the bkk area.
        seed("walk/topthree/walk", Collections.singletonMap("first", "Ann"));
        // me gets 500 from generateRandomWalker and 700 from sendStepForDayRanking, and the week
        // ranking stores a bare number.
        lua("for _, n in ipairs{'getTopTenWalker', 'getWalkRankings', 'getTopThree'} do record(n) end\n"
                + "enterprise.call('generateRandomWalker', 'bkk', 'me', {walk = 500})\n"
                + "enterprise.call('generateRandomWalker', 'bkk', 'other', {walk = 300})\n"
                + "enterprise.call('sendStepForDayRanking', 'bkk', 'me', {walk = 700})\n"
                + "enterprise.call('sendStepForWeekRanking', 'bkk', 'me', 4900)\n"
                + "enterprise.call('getTopTenWalker', 'bkk', 'me') enterprise.call('getWalkRankings', 'bkk', 'me')\n"
                + "enterprise.call('getTopThree')");
        assertEquals(4900L, db("walk/week/bkk/me"));
        // me is in the top-ten list, so the status is in rank, and the answer also carries the
        // other walkers, such as other with 300.
        assertEquals("in rank", got("getTopTenWalker", "status"));
        assertEquals("300", got("getTopTenWalker", "other.walk"));
        assertEquals("in rank", got("getWalkRankings", "status"));
        // getWalkRankings answers with the day-ranking value of 700, not the 500 from
        // generateRandomWalker, so the two lists are kept apart.
        assertEquals("700", got("getWalkRankings", "info.me.walk"));
        assertEquals("Ann", got("getTopThree", "info.first"));

        // An unknown uid in an area that has data answers out rank, while an area with no data at
        // all answers no rank.
        lua("enterprise.call('getTopTenWalker', 'bkk', 'nobody') enterprise.call('getWalkRankings', 'cnx', 'me')");
        assertEquals("out rank", got("getTopTenWalker", "status"));
        assertEquals("no rank", got("getWalkRankings", "status"));
    }

    @Test
    public void serverSettingsAreReadIntoEvents() {
        // Each getter reads its own node: minVersion under settings, title under campaign, and
        // androidVersion and recipeVersion at the root.
        seed("settings/minVersion", 3);
        seed("androidVersion", 42);
        seed("campaign/title", "sale");
        seed("recipeVersion", 7);
        lua("for _, n in ipairs{'getSettings', 'checkVersion', 'getMarketing', 'getRecipeVersion'} do record(n) end\n"
                + "enterprise.call('setProduction') enterprise.call('getSettings') enterprise.call('checkVersion')\n"
                + "enterprise.call('getMarketing') enterprise.call('getRecipeVersion')");
        // Stored numbers come back through got as strings.
        assertEquals("3", got("getSettings", "info.minVersion"));
        assertEquals("42", got("checkVersion", "version"));
        assertEquals("sale", got("getMarketing", "campaign.title"));
        assertEquals("7", got("getRecipeVersion", "recipeVersion"));
    }

    @Test
    public void missingSettingsGiveTheDefaults() {
        // The same four reads run with nothing seeded and without setProduction.
        lua("for _, n in ipairs{'getSettings', 'checkVersion', 'getMarketing', 'getRecipeVersion'} do record(n) end\n"
                + "enterprise.call('getSettings') enterprise.call('checkVersion')\n"
                + "enterprise.call('getMarketing') enterprise.call('getRecipeVersion')");
        // getSettings and checkVersion send no event at all for an empty node, getMarketing sends
        // one without campaign, and getRecipeVersion falls back to 0.
        assertNull(got("getSettings", "name"));
        assertNull(got("checkVersion", "name"));
        assertEquals("getMarketing", got("getMarketing", "name"));
        assertNull(got("getMarketing", "campaign"));
        assertEquals("0", got("getRecipeVersion", "recipeVersion"));
    }

    @Test
    public void membershipAndSalesAreRecordedAndRestored() {
        // updateMembershipStatus writes to usersInfo under the uid, and setPremiumToThisUser keeps
        // the subscription end date that the membership query reads later.
        lua("for _, n in ipairs{'getv1UserMembershipStatus', 'checkRestoreByToken', 'checkRestoreByDateOid', 'getTodaySales'} do record(n) end\n"
                + "enterprise.call('setMyUid', 'me')\n"
                + "enterprise.call('updateMembershipStatus', {state = 'purchased', subscribeUntil = '01/02/2030', email = 'a@b.cd'})\n"
                + "enterprise.call('setPremiumToThisUser', {subscribeUntil = '03/04/2031', premium = 'yes'})");
        // This second call carries an earlier subscribeUntil, and the membership query below still
        // reports the later date.
        lua("enterprise.call('setPremiumToThisUser', {subscribeUntil = '01/01/2020', premium = 'yes'})");
        // storeIAPPurchaseInfo files the purchase so that both restore lookups, by token and by
        // day, plan and token, find order o1. The store writes drop the dots from the product id,
        // so com.x.monthly becomes comxmonthly.
        lua("enterprise.call('getv1UserMembershipStatus')\n"
                + "enterprise.call('storeIAPPurchaseInfo', {purchaseDate = '2024-05-06', orderId = 'o1'}, 'monthly', 'tok')\n"
                + "enterprise.call('checkRestoreByToken', 'tok') enterprise.call('checkRestoreByDateOid', '2024-05-06', 'monthly', 'tok')\n"
                + "enterprise.call('sendPurchaseInfoToFirebase', {orderId = 'o1'}, 'com.x.monthly')\n"
                + "enterprise.call('linkSubscriptionToUID', 'me', 'com.x.monthly')\n"
                + "enterprise.call('updateUserToPremium', 'u2', '12/12/2030')\n"
                + "enterprise.call('sendUpgradeInfo', {plan = 'annual'}) enterprise.call('logUpgrade', 'trial', {plan = 'annual'})\n"
                + "enterprise.call('getAllPremiumMembers')\n"
                + "enterprise.call('getTodaySales', '2024-05-06', 100)");
        // getTodaySales adds to the day's total: 100 and then 150 give 250, both in the event and
        // stored under the android key.
        lua("enterprise.call('getTodaySales', '2024-05-06', 150)");
        assertEquals("purchased", db("usersInfo/me/state"));
        assertEquals("03/04/2031", got("getv1UserMembershipStatus", "info.subscribeUntil"));
        assertEquals("o1", got("checkRestoreByToken", "info.orderId"));
        assertEquals("o1", got("checkRestoreByDateOid", "info.orderId"));
        assertEquals("me", db("store/comxmonthly/linkWith"));
        assertEquals("o1", db("store/comxmonthly/orderId"));
        assertEquals("yes", db("membership/u2/premium"));
        // Purchaser analytics are keyed by the current date in yyyy-MM-dd form, so the test builds
        // the same key from the clock.
        assertEquals("annual", db("analytics/purchaser/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/android/plan"));
        // logUpgrade pushes one generated child under trial/android, so the node holds exactly one
        // entry.
        assertEquals(1, ((java.util.Map<?, ?>) db("analytics/upgrade/trial/android")).size());
        assertEquals("250", got("getTodaySales", "totalSales"));
        assertEquals(250L, db("salesReport/2024-05-06/android"));
    }

    @Test
    public void missingMembershipRecordsGiveNoInfo() {
        // setPremiumToThisUser without subscribeUntil writes no membership record for me. Lookups
        // with an unknown token still send their events, but without info.
        lua("record('checkRestoreByToken') record('checkRestoreByDateOid') record('getv1UserMembershipStatus')\n"
                + "enterprise.call('setMyUid', 'me') enterprise.call('setPremiumToThisUser', {premium = 'yes'})\n"
                + "enterprise.call('checkRestoreByToken', 'none') enterprise.call('checkRestoreByDateOid', '2024-05-06', 'monthly', 'none')\n"
                + "enterprise.call('signOutOnly') enterprise.call('getv1UserMembershipStatus')");
        assertNull(db("membership/me"));
        assertEquals("checkRestoreByToken", got("checkRestoreByToken", "name"));
        assertNull(got("checkRestoreByToken", "info"));
        assertEquals("checkRestoreByDateOid", got("checkRestoreByDateOid", "name"));
        assertNull(got("checkRestoreByDateOid", "info"));
        // After signOutOnly, the membership query sends no event at all.
        assertNull(got("getv1UserMembershipStatus", "name"));
    }

    @Test
    public void stepChallengeRecordsAreWrittenAndRead() {
        // With no records yet, bkknoiGetRecords still sends its event, but without info.
        lua("record('bkknoiGetRecords') record('bkkNoiGetTodaySingleRanking') record('myUserInfo') enterprise.call('bkknoiGetRecords')");
        assertEquals("bkknoiGetRecords", got("bkknoiGetRecords", "name"));
        assertNull(got("bkknoiGetRecords", "info"));
        // Siriraj is called straight from Java, and idle lets its answer reach Lua as a myUserInfo
        // event.
        Siriraj.getUserInfo2();
        idle();
        assertEquals("myUserInfo", got("myUserInfo", "name"));

        // The three writers fill separate nodes under the step-challenge path. The user info holds
        // walk 10, and updatePastRecords puts 4000 into the day's single ranking.
        Siriraj.bkkNoiSendPastRecords("u1", "2024-01-01", Collections.<String, Object>singletonMap("walk", 10));
        Siriraj.updatePastRecords("u1", "2024-01-01", 4000);
        Siriraj.bkknNoiSendIndividualInfo("u1", "2024-01-01", Collections.<String, Object>singletonMap("walk", 10));
        assertEquals(10L, db("/stage/siriraj/stepChallenge/userInfo/u1/2024-01-01/walk"));
        Siriraj.bkkNoiGetTodaySingleRanking("2024-01-01", "u1");
        lua("enterprise.call('bkknoiGetRecords')");
        assertEquals(4000L, db("/stage/siriraj/stepChallenge/ranking/single/2024-01-01/u1/walk"));
        // The records answer is keyed by day and then uid, which is why the day key is indexed in
        // bracket form.
        assertEquals("10", got("bkknoiGetRecords", "info['2024-01-01'].u1.walk"));
        // u1 has a single-ranking entry for that day, so the answer is in rank with walk 4000.
        assertEquals("in rank", got("bkkNoiGetTodaySingleRanking", "status"));
        assertEquals("4000", got("bkkNoiGetTodaySingleRanking", "info.u1.walk"));
    }
}
