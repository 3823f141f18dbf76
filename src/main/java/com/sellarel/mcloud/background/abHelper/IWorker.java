/*
 * Entry points of a device link worker: connect, queue commands, cancel relay, release.
 */
package com.sellarel.mcloud.background.abHelper;

import java.util.HashMap;

public interface IWorker {

    int init(String sn, int timeOut);

    int sendTo(int cmd, HashMap<?, ?> param);

    int sendRelayTo(int cmd, HashMap<?, ?> param);

    int cancelRelay(int rq);

    int uninit();

}
