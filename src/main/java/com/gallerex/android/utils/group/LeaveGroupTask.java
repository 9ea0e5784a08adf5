/*
 * Builds a signed DELETE request on the caller's own membership, the path ending in members/me, so
 * the user leaves the group instead of removing it.
 */
package com.gallerex.android.utils.group;

import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.comm.ServerRequestTask;

public class LeaveGroupTask extends ServerRequestTask {

    protected String groupId;

    public LeaveGroupTask(String groupId) {
        this.groupId = groupId;
    }

    @Override
    protected ServerRequestFactory.ServerHttpRequest createRequest(ServerRequestFactory requestFactory) throws ServerRequestFactory.NoCredentialsException {
        return requestFactory.newDeleteRequest(String.format("https://groups-api.messenger.example/v3/groups/%s/members/me", groupId))
                .sign();
    }
}
