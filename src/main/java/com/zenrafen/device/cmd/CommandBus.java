package com.zenrafen.device.cmd;

import com.jieli.lib.dv.control.json.bean.CmdInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every device command to the registered observers, in the order they registered. An
 * observer registered twice gets each command once.
 */
public final class CommandBus {
    private static CommandBus instance;
    private final CopyOnWriteArrayList<IObserver<CmdInfo>> observers = new CopyOnWriteArrayList<>();

    public static synchronized CommandBus getInstance() {
        if (instance == null) {
            instance = new CommandBus();
        }
        return instance;
    }

    private CommandBus() {
    }

    public void register(IObserver<CmdInfo> observer) {
        if (observer != null) {
            observers.addIfAbsent(observer);
        }
    }

    public void unregister(IObserver<CmdInfo> observer) {
        observers.remove(observer);
    }

    public void notify(CmdInfo cmd) {
        for (IObserver<CmdInfo> observer : observers) {
            observer.onCommand(cmd);
        }
    }
}
