/*
 * Supplies mock networking to Dagger. A set of canned responses feeds a MockSyncRequester built
 * with the handler given at construction, and that requester feeds a MockSyncBinder. The handler
 * is fixed at construction and shared by every requester this module creates.
 */
package com.telvorio.manager.inject;

import android.os.Handler;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.manager.services.MockSyncBinder;
import com.telvorio.manager.services.MockSyncRequester;
import com.telvorio.manager.services.SyncBinder;
import com.telvorio.manager.services.mock.LocalRequestsImmediately;
import com.telvorio.manager.services.mock.MockSyncResponse;
import com.telvorio.manager.services.mock.RandomPositionsResponse;

import dagger.Provides;

import java.util.HashSet;
import java.util.Set;

@dagger.Module
public class MockNetworkModule {
    Handler syncHandler;

    public MockNetworkModule(Handler syncHandler) {
        this.syncHandler = syncHandler;
    }

    @Provides
    SyncBinder providerSyncBinder(SyncRequester syncRequester) {
        return new MockSyncBinder(syncRequester);
    }

    @Provides
    SyncRequester provideSyncRequester(Set<MockSyncResponse> mockSyncResponseSet) {
        return new MockSyncRequester(syncHandler, mockSyncResponseSet);
    }

    /**
     * Builds a new HashSet on every call, holding one RandomPositionsResponse and one
     * LocalRequestsImmediately. HashSet fixes no iteration order.
     */
    @Provides
    Set<MockSyncResponse> provideMockSyncResponses() {
        Set<MockSyncResponse> result = new HashSet<>();
        result.add(new RandomPositionsResponse());
        result.add(new LocalRequestsImmediately());
        return result;
    }
}
