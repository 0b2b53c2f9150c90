package com.esri.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.indoors.managers.MyPlacesManager;
import com.esri.indoors.managers.PortalManager;

import java.util.Arrays;
import java.util.Collections;

import io.realm.Realm;
import nl.komponents.kovenant.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C6 my places and D4 saving a place: the card's Save button, the Places list, and what the list keeps. */
@RunWith(RobolectricTestRunner.class)
public class MyPlacesTest {
    private ExplorePhone s;

    @Before
    public void openTheMap() throws Exception {
        s = new ExplorePhone().launch();
    }

    @After
    public void close() {
        s.close();
    }

    /** D4 + C6: Save on a person's card puts the person in Places. */
    @Test
    public void savedPlaceIsListedInPlaces() {
        s.openCard("John Smith");
        s.run("tap save_layout", "wait 1000", "tap action_places");
        s.waitFor("the saved place", () -> !s.rows("my_places_listview").isEmpty());
        assertEquals(Collections.singletonList("John Smith / Hot Desk 3.01"), s.rows("my_places_listview"));
    }

    /** Places lists this user's places on this map only; a saved place whose feature is gone does not keep the others out. */
    @Test
    public void placesOfOtherMapsAndUsersAndGoneFeaturesAreLeftOut() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        String mine = PortalManager.Companion.getInstance().getMyPlacesId(s.app);
        await(MyPlacesManager.Companion.storeMyPlaces(realm, mine, ExplorePhone.CAMPUS, "U102@Units"));
        await(MyPlacesManager.Companion.storeMyPlaces(realm, mine, ExplorePhone.CAMPUS, "U999@Units"));
        await(MyPlacesManager.Companion.storeMyPlaces(realm, mine, "another-map", "U201@Units"));
        String someoneElse = mine.substring(0, mine.lastIndexOf('@') + 1) + "jdoe";
        await(MyPlacesManager.Companion.storeMyPlaces(realm, someoneElse, ExplorePhone.CAMPUS, "U302@Units"));

        s.run("tap action_places");
        s.waitFor("the saved places", () -> !s.rows("my_places_listview").isEmpty());
        s.run("wait 1000");
        assertEquals(Collections.singletonList("Room 1.02 / Main Building, Ground Floor"), s.rows("my_places_listview"));
    }

    /** The row's Delete takes the place out of Places and out of the store. */
    @Test
    public void deletingARowRemovesThePlace() {
        await(MyPlacesManager.Companion.storeMyPlaces(Realm.getDefaultInstance(),
                PortalManager.Companion.getInstance().getMyPlacesId(s.app), ExplorePhone.CAMPUS, "U102@Units"));
        s.run("tap action_places");
        s.waitFor("the saved place", () -> !s.rows("my_places_listview").isEmpty());

        s.run("tap my_places_action_button", "tap Delete");
        s.waitFor("an empty list", () -> s.rows("my_places_listview").isEmpty());
        assertTrue(s.find("empty_places_list_text") != null);
        assertEquals(Arrays.asList(), MyPlacesManager.Companion.findMyPlacesForMapId(Realm.getDefaultInstance(),
                PortalManager.Companion.getInstance().getMyPlacesId(s.app), ExplorePhone.CAMPUS));
    }

    private void await(Promise<?, Exception> p) {
        s.waitFor("the store", p::isDone);
        assertTrue(p.isSuccess());
    }
}
