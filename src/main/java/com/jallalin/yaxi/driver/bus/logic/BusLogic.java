/*
 * Process-wide bus tagged "Logic", whose subscribers receive events on threads from
 * Schedulers.newThread.
 */
package com.jallalin.yaxi.driver.bus.logic;

import com.jallalin.yaxi.driver.bus.Bus;

import rx.schedulers.Schedulers;

public class BusLogic extends Bus {

    private static Bus INSTANCE = new BusLogic();

    public BusLogic() {
        super("Logic", Schedulers.newThread());
    }

    public static Bus get() {
        return INSTANCE;
    }

}
