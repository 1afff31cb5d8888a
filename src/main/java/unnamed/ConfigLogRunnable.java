package unnamed;

import android.util.Log;

public final class ConfigLogRunnable implements Runnable {
    
    public ConfigLogRunnable(ConfigLogger owner, int level, String format, Object arg1, Object arg2, Object arg3) {
        this.owner = owner;
        this.level = level;
        this.format = format;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }
    
    @Override
    public final void run() {
        ConfigState state = owner.service.getPersistedConfig();
        if (state.isInitialized()) {
            Object arg1 = this.arg1;
            Object arg2 = this.arg2;
            Object arg3 = this.arg3;
            String format = this.format;
            int level = this.level;
            ConfigLogger configLogger = this.owner;
            // decide the client type marker once
            if (ConfigLogger.getClientType(configLogger) == '\u0000') {
                if (configLogger.service.getEnvironment().isPrimary()) {
                    configLogger = this.owner;
                    configLogger.service.ensureReady();
                    ConfigLogger.setClientType(configLogger, 'C');
                } else {
                    configLogger = this.owner;
                    configLogger.service.ensureReady();
                    ConfigLogger.setClientType(configLogger, 'c');
                }
            }
            // set the version once
            configLogger = this.owner;
            if (ConfigLogger.getVersion(configLogger) < 0L) {
                configLogger.service.getEnvironment().loadVersion();
                ConfigLogger.setVersion(configLogger, 73000L);
            }
            StringBuilder stringBuilder = 
                new StringBuilder("2");
            String levelChars = "01VDIWEA?";
            stringBuilder.append(levelChars.charAt(level));
            configLogger = this.owner;
            stringBuilder.append(ConfigLogger.getClientType(configLogger));
            configLogger = this.owner;
            stringBuilder.append(ConfigLogger.getVersion(configLogger));
            stringBuilder.append(":");
            stringBuilder.append(ConfigLogger.formatMessage(true, format, arg1, arg2, arg3));
            String message = stringBuilder.toString();
            if (message.length() > 1024) {
                message = message.substring(0, 1024);
            }
            BitLocksLogWriter writer = state.writer;
            if (writer != null) {
                writer.write(message, 1L);
            }
            return;
        } else {
            Log.println(Log.ERROR, this.owner.getTag(),
                "Persisted config not initialized. Not logging error/warn");
            return;
        }
    }
    
    public final ConfigLogger owner;
    public final int level;
    public final String format;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
}
