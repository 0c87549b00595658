// Stand-in for the VoIP engine's global lock (the maker's native library): one re-entrant lock around engine calls.
package JavaVoipCommonCodebaseItf;

import java.util.concurrent.locks.ReentrantLock;

public class CLock {
    private static final CLock instance = new CLock();
    private final ReentrantLock lock = new ReentrantLock();

    public static CLock getInstance() {
        return instance;
    }

    public void myLock() {
        lock.lock();
    }

    public void myUnlock() {
        lock.unlock();
    }
}
