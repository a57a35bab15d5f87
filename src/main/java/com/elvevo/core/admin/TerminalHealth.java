package com.elvevo.core.admin;

import com.elvevo.core.admin.rest.RestConnector;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.LogLevel;

import java.util.Timer;
import java.util.TimerTask;

public class TerminalHealth {

    private static TerminalHealthChecker checker;
    private static int ATTEMPTS = 1;
    private static int CHECKER_TIMEOUT = 5000;
    private static int CHECKER_INTERVAL = 20000;
    private static int MINIMUN_CHECKER_TIMEOUT = 5000;
    private static int MINIMUN_CHECKER_INTERVAL = 10000;


    /**
     * Returns true for any valid terminal whatever the flag. Only a switch to offline stops the
     * checker; switching back online does not restart it.
     */
    static boolean terminalOfflineModeManuallyChanged(TerminalBase terminalBase, boolean offlineMode) {
        if (isValidTerminal(terminalBase)) {
            if (offlineMode) { //the user is changing the tmi to offline. Stop health checker
                AdminLogger.getInstance().log("Terminal manually set to offline mode", LogLevel.LEVEL_INFO);
                // Stops only a running checker, so the "not started" error path is never taken
                // from here.
                if (checker != null && checker.isChecking) {
                    stopTerminalHealthCheck(terminalBase, null);
                }

                AdminLogger.getInstance().log("The health check for the terminal has stopped.", LogLevel.LEVEL_INFO);
            }
            return true;
        }
        return false;
    }

    /**
     * Configura el health checker de la TMI
     *
     * @param timeout  Tiempo máximo de cada intento
     * @param interval Tiempo entre cada intento
     * @return true si se pudo configurar correctamente
     */
    public static boolean configureTerminalHealthChecker(int timeout, int interval) {
        // Rules: interval strictly above timeout, interval at least 10000 ms and timeout at least
        // 5000 ms. For example, 5000/5000 is rejected and 5000/10000 is accepted.
        if (interval <= timeout || interval < MINIMUN_CHECKER_INTERVAL || timeout < MINIMUN_CHECKER_TIMEOUT) {
            return false;
        }

        CHECKER_INTERVAL = interval;
        CHECKER_TIMEOUT = timeout;
        AdminLogger.getInstance().log("Terminal Health Checker was configured with timeout: "
                + timeout +
                " and interval: " + interval, LogLevel.LEVEL_INFO);
        return true;
    }


    /**
     * Modifica la cantidad de intentos que hara el TerminalHealthChecker antes de considerar a una TMI apagada
     *
     * @param times Cantidad de intentos
     * @return true si el valor esta entre 1 y 5, false de lo contrario.
     */
    public static boolean setAttempts(int times) {
        // Accepts 1 to 5 inclusive; any other value leaves the current count unchanged.
        if (times < 1 || times > 5) {
            return false;
        }

        ATTEMPTS = times;
        return true;
    }

    /**
     * Inicia el health checker de la TMI.
     * La configuracion del chequeador se define en 'configureTerminalHealthChecker()'.
     *
     * @param terminalBase TerminalBase que contiene los datos de la TMI
     * @param listener     Listener a disparar con el resultado de la ejecución
     */
    public static void startTerminalHealthCheck(TerminalBase terminalBase, TerminalBase.TerminalHealthListener listener) {
        // Repeats the configure rules because the defaults are also checked here; the 5000/20000
        // defaults pass.
        if (CHECKER_INTERVAL <= CHECKER_TIMEOUT || CHECKER_INTERVAL < MINIMUN_CHECKER_INTERVAL || CHECKER_TIMEOUT < MINIMUN_CHECKER_TIMEOUT) {
            AdminLogger.getInstance().log("Terminal Health Checker has wrong configuration. Please check its timeout/terminal and try again.", LogLevel.LEVEL_INFO);
            if (listener != null)
                listener.onError(CoreError.INCORRECT_CHECKER_TIMEOUT_OR_INTERVAL);
            return;
        }

        if (!isValidTerminal(terminalBase)) {
            AdminLogger.getInstance().log("Terminal settings missing.", LogLevel.LEVEL_INFO);
            if (listener != null)
                listener.onError(CoreError.SETTINGS_MISSING);
            return;
        }

        if (terminalBase.getOfflineMode()) {
            AdminLogger.getInstance().log("Terminal was manually set to offline mode. Please turn the offline mode off and try again.", LogLevel.LEVEL_INFO);
            if (listener != null) {
                listener.onError(CoreError.CHECKER_NOT_STARTED_OR_TERMINAL_MANUALLY_SET_TO_OFFLINE);
            }
            return;
        } else {
            // Each start replaces the single static checker with a new one, using the timeout,
            // interval and attempts in effect at this moment.
            if (checker != null && checker.isChecking) {
                checker.stopTerminalHealthCheck();
            }
            checker = new TerminalHealthChecker(terminalBase);
            checker.startTerminalHealthCheck(CHECKER_TIMEOUT, CHECKER_INTERVAL, ATTEMPTS);
        }
        AdminLogger.getInstance().log("Started checking terminal ", LogLevel.LEVEL_INFO);

        if (listener != null) {
            listener.onHealthCheckStarted();
        }
    }

    /**
     * Detiene el health checker de la TMI.
     *
     * @param terminalBase TerminalBase que contiene los datos de la TMI
     * @param listener     Listener a disparar con el resultado de la ejecución
     */
    public static void stopTerminalHealthCheck(TerminalBase terminalBase, TerminalBase.TerminalHealthListener listener) {
        if (!isValidTerminal(terminalBase)) {
            if (listener != null)
                listener.onError(CoreError.SETTINGS_MISSING);
            return;
        }

        // A checker that exists but is stopped reports an error. When no checker was ever started,
        // neither callback fires.
        if (checker != null && !checker.isChecking) {
            AdminLogger.getInstance().log("Terminal Health Checker not started ", LogLevel.LEVEL_INFO);
            if (listener != null) {
                listener.onError(CoreError.CHECKER_NOT_STARTED_OR_TERMINAL_MANUALLY_SET_TO_OFFLINE); //Handle it on client side
            }
            return;
        }

        if (checker != null) {
            checker.stopTerminalHealthCheck();
            AdminLogger.getInstance().log("Stopped checking terminal ", LogLevel.LEVEL_INFO);
            if (listener != null) {
                listener.onHealthCheckStopped();
            }
        }
    }

    public static boolean isTerminalBeingChecked(TerminalBase terminalBase) {
        return isValidTerminal(terminalBase) && checker != null && checker.isChecking;
    }

    /**
     * Every public entry point is gated on this check: settings must be present and the URL must
     * not be null or blank.
     */
    private static boolean isValidTerminal(TerminalBase terminalBase) {
        if (terminalBase.getSettings() == null) {
            AdminLogger.getInstance().log("Terminal not valid - Retrieve terminal settings and try again", LogLevel.LEVEL_INFO);
            return false;
        }
        if (terminalBase.getTerminalUrl() == null || terminalBase.getTerminalUrl().trim().equals("")) {
            AdminLogger.getInstance().log("Terminal not valid - Check terminal URL and try again", LogLevel.LEVEL_INFO);
            return false;
        }
        return true;
    }

    /**
     * Clase que ejecutara el ping en un intervalo definido hasta ser cancelado
     */
    private static class TerminalHealthChecker {
        public TerminalBase terminal;
        boolean isChecking;
        private Timer healthTimer;
        int attempt = 1;

        TerminalHealthChecker(TerminalBase terminalBase) {
            this.terminal = terminalBase;
        }

        /***
         * comienza a "pingear" la tmi, cada cantidad de segundos definido por interval y con un tiempo máximo definido por timeout.
         * En caso de no tener respuesta, la tmi sera configurada como offline
         * @param timeout tiempo milisegundos maximo por cada intento de timeout
         * @param interval tiempo en milisegundos cada cuanto se intentara contactarse con la tmi
         * @param attempts intentos a realizar antes de considerar a la tmi como apagada
         */
        void startTerminalHealthCheck(final int timeout, int interval, final int attempts) {
            isChecking = true;
            AdminLogger.getInstance().log("Terminal Health Checker started successfully. Timeout: "
                    + timeout +
                    " and interval: " + interval, LogLevel.LEVEL_INFO);
            // The failure counter restarts at 1 on every start.
            attempt = 1;

            healthTimer = new Timer();
            // A delay of 0 runs the first ping immediately, then one every interval ms.
            healthTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AdminLogger.getInstance().log("Attempt: " + attempt, LogLevel.LEVEL_INFO);
                    boolean connected = RestConnector.healthCheck(terminal, timeout);
                    // The terminal is marked offline only after `attempts` consecutive failures.
                    // With attempts = 3: fail, fail, then a third fail sets it offline. A success
                    // at any point marks it online.
                    if (!connected && attempt < attempts) {
                        attempt = attempt + 1;
                        return;
                    }
                    // Resets after each verdict so the next failure streak counts from 1 again.
                    attempt = 1;

                    if (!connected) {
                        terminal.setOffline(true);
                        AdminLogger.getInstance().log("Server " + terminal.getUrl() + " is not responding. Terminal  was automatically set to offline mode", LogLevel.LEVEL_INFO);
                    } else {
                        terminal.setOffline(false);
                        AdminLogger.getInstance().log("Terminal is online", LogLevel.LEVEL_INFO);
                    }
                }
            }, 0, interval);
        }

        void stopTerminalHealthCheck() {
            stopChecker();
        }


        private void stopChecker() {
            isChecking = false;
            // A cancelled Timer cannot be rescheduled, so a new one is created on the next start;
            // a ping already running still completes.
            healthTimer.cancel();
            healthTimer = null;
        }
    }

}
