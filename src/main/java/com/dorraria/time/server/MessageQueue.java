package com.dorraria.time.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stores queued entry ids per user.
 */
class MessageQueue implements Serializable {
    /**
     * A fixed id keeps existing .msg files readable by loadObject after this class is recompiled.
     */
    static final long serialVersionUID = 3582878218544710432L;

    // Maps user ids to vectors of entry ids
    private Map queue = new HashMap();

    protected MessageQueue() {
    }

    /**
     * Adds a message to userId's queue, unless it is already queued.
     */
    protected void addMessage(Integer userId, Long entryId) {
        // The lookup, creation and duplicate check run under one lock, so two callers cannot each
        // create a vector for the same user.
        synchronized (queue) {
            Vector q = (Vector) queue.get(userId);
            if (q == null) {
                q = new Vector();
                queue.put(userId, q);
            }
            if (!q.contains(entryId))
                q.add(entryId);
        }
    }

    /**
     * Takes the messages for given user
     *
     * @return the messages in stored order or null, if user has
     * not been registered for any messages
     */
    protected Vector takeMessages(Integer userId) {
        // The user's entry is removed, so a second call returns null until addMessage queues
        // something new.
        synchronized (queue) {
            Vector q = (Vector) queue.get(userId);
            if (q != null)
                queue.remove(userId);
            return q;
        }
    }


}
