package com.chat.base.endpoint;

/** What an endpoint name runs; the result goes back to the caller of invoke. */
public interface EndpointHandler {
    Object invoke(Object object);
}
