package com.selvoza.androidapp.shared;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the screen controllers: a screen sends events through add and observes the state the
 * controller posts. One controller of each class lives for the whole process (Log Out drops the
 * login's), so every screen that asks for it shares its fields.
 */
public abstract class Controller<E, S> {

    // region Private Properties
    private static final Map<Class<?>, Controller<?, ?>> _controllers = new HashMap<>();

    protected final MutableLiveData<S> _state = new MutableLiveData<>();
    // endregion

    // region Constructor
    /**
     * Builds the controller on first use with its no-argument constructor.
     */
    public static synchronized <T extends Controller<?, ?>> T get(Class<T> type) {
        Controller<?, ?> controller = _controllers.get(type);

        if (controller == null) {
            try {
                controller = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
            _controllers.put(type, controller);
        }

        return type.cast(controller);
    }

    /** Drops the controller of the given class, so that the next get builds a new one. */
    static synchronized void remove(Class<?> type) {
        _controllers.remove(type);
    }
    // endregion

    public LiveData<S> getState() {
        return _state;
    }

    public void observe(LifecycleOwner owner, Observer<? super S> observer) {
        _state.observe(owner, observer);
    }

    public abstract void add(E event);

    public enum ViewEvent {
        LOAD,
        RELOAD,
        UPDATE,
        SUBMIT,
        SAVE
    }

    public enum ViewState {
        LOADING,
        LOADED,
        UPDATED,
        COMPLETE,
        SUBMITTED,
        SAVED,
        ERROR
    }
}
