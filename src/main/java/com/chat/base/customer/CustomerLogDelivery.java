/*
 * Sends one batch of an owner's queued lines through a caller-given Transport. The lines are
 * removed from the queue only after the upload is accepted. uploading keeps a second flush from
 * starting while one is in progress.
 */
package com.chat.base.customer;

import com.chat.base.net.entity.CommonResponse;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public final class CustomerLogDelivery {

    public interface Completion {
        void complete(boolean accepted);
    }

    public interface Transport {
        void upload(String owner, String token, String content, Completion completion);
    }

    private final CustomerLogQueue queue;
    private boolean uploading;

    public CustomerLogDelivery(CustomerLogQueue queue) {
        this.queue = queue;
    }

    public static boolean acceptedStatus(int status) { return status == 200; }

    /**
     * Acceptance needs HTTP 200 and a body whose own status is 200.
     */
    public static boolean acceptedResponse(Response<CommonResponse> response) {
        return response != null && response.code() == 200 && response.body() != null
                && acceptedStatus(response.body().status);
    }

    public synchronized void flush(String owner, String token, Transport transport,
                                   Completion completion) throws IOException {
        if (uploading) return;
        List<String> batch = queue.batch(owner);
        // Neither early return calls completion, so the caller hears nothing when delivery is busy
        // or the queue is empty.
        if (batch.isEmpty()) return;
        uploading = true;
        boolean[] finished = new boolean[1];
        // Completes at most once, even if the transport reports twice.
        Completion once = accepted -> {
            synchronized (this) {
                if (finished[0]) return;
                finished[0] = true;
                if (accepted) {
                    // If removing the sent lines fails, the batch is reported as not accepted and
                    // stays queued.
                    try { queue.acknowledge(owner, batch); } catch (IOException e) { accepted = false; }
                }
                uploading = false;
            }
            completion.complete(accepted);
        };
        try {
            // Lines are sent one per line with a trailing newline. A RuntimeException from the
            // transport counts as a rejection.
            transport.upload(owner, token, String.join("\n", batch) + "\n", once);
        } catch (RuntimeException e) {
            once.complete(false);
        }
    }
}
