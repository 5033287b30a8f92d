/*
 * Tests the app's data layer against a local backend: the photo gallery model, the blocking
 * networking client and the Retrofit city service. The backend starts before each test through
 * TestSupport.start and is stopped after it. Place 10 and city 1 have data on this backend; place
 * 99 gets an error answer.
 */
package com.soltefen.urbancrawlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.UrbanCrawlBackend;

import com.soltefen.urbancrawlapp.helpers.CityDetailsService;
import com.soltefen.urbancrawlapp.helpers.Constants;
import com.soltefen.urbancrawlapp.helpers.DefaultNetworkingClient;
import com.soltefen.urbancrawlapp.jsonobjs.City;
import com.soltefen.urbancrawlapp.jsonobjs.CityForHome;
import com.soltefen.urbancrawlapp.jsonobjs.MediaObj;
import com.soltefen.urbancrawlapp.models.PhotoGalleryModel;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class BackendModelsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private UrbanCrawlBackend backend;

    @Before
    public void startBackend() throws Exception {
        // Keeps the backend handle so the tests and tearDown can stop it.
        backend = TestSupport.start();
    }

    @After
    public void stopBackend() {
        // Also runs after a test has already stopped the backend itself.
        backend.stop();
    }

    @Test
    public void galleryGivesThePlacesImagesAndNullForAnErrorObject() {
        ArrayList<MediaObj> media = new PhotoGalleryModel().getMediaByPlaceId(context, 10);

        assertEquals(2, media.size());
        for (MediaObj m : media) {
            assertEquals(10, m.getPlaceid());
            assertEquals("image", m.getType());
        }
        // For place 99 the backend sends an error object instead of media, and the model then
        // returns null, not an empty list.
        assertNull(new PhotoGalleryModel().getMediaByPlaceId(context, 99));
    }

    @Test
    public void clientReturnsAFailedStatusBodyAndNullWithoutResponse() {
        String url = Constants.GET_PLACE_MEDIA + "?placeid=99&type=image";
        DefaultNetworkingClient client = new DefaultNetworkingClient();

        // A failed status still comes back as the body text, here JSON with "statusCode":404.
        assertTrue(client.makeBlockingGetCall(context, url, Constants.METHOD_GET).contains("\"statusCode\":404"));
        // Stopping the backend in the middle of the test leaves the client with no response at
        // all, and then it returns null.
        backend.stop();
        assertNull(client.makeBlockingGetCall(context, url, Constants.METHOD_GET));
    }

    @Test
    public void retrofitServiceReturnsTheCityDetails() throws Exception {
        CityDetailsService service = new RestAdapter.Builder()
                .setEndpoint(Constants.BASE_URL + Constants.API_SUFFIX).build()
                .create(CityDetailsService.class);
        AtomicReference<CityForHome> answer = new AtomicReference<>();
        service.getCityDetailsById(1, new Callback<CityForHome>() {
            @Override
            public void success(CityForHome cityForHome, Response response) {
                answer.set(cityForHome);
            }

            @Override
            public void failure(RetrofitError error) {
                // Throws the Retrofit error so that a failed call doesn't go unnoticed while the
                // test waits.
                throw error;
            }
        });
        // The callback arrives asynchronously, so the test waits until answer is set.
        TestSupport.idleUntil(() -> answer.get() != null);

        City city = answer.get().getCityDetails();
        assertEquals("Paris", city.getName());
        assertEquals(2, city.getPlaces().size());
        // The first place must belong to city 1, the city that was asked for.
        assertEquals(1, city.getPlaces().get(0).getCityId());
    }
}
