/*
 * Builds a signed DELETE request for one group, with the group id formatted into the groups
 * endpoint path; sending it is left to the base task.
 */
package com.gallerex.android.utils.group;

import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.comm.ServerRequestTask;

public class DeleteGroupTask extends ServerRequestTask {

    protected String groupId;

    public DeleteGroupTask(String groupId) {
        this.groupId = groupId;
    }

    @Override
    protected ServerRequestFactory.ServerHttpRequest createRequest(ServerRequestFactory requestFactory)
            throws ServerRequestFactory.NoCredentialsException {

        return requestFactory.newDeleteRequest(String.format("https://groups-api.messenger.example/v3/groups/%s", groupId)).sign();
    }
}
