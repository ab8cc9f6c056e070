/*
 * Runnable that calls refresh() on the client of the NetworkService captured at construction.
 */
package com.belsato.vh.service;

final class NetworkService$1 implements Runnable
{

    @Override
    public final void run()
    {
        service.client.refresh();
    }

    NetworkService$1(NetworkService networkService)
    {
        service = networkService;
    }

    private NetworkService service;
}
