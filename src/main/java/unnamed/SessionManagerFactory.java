package unnamed;

/**
 * Factory that builds a new SessionManager on every get call, asking both the task-service and
 * settings providers for their values each time. No instance is kept here, so any reuse depends on
 * the providers.
 */
public final class SessionManagerFactory implements InstanceProvider<SessionManager> {
  public final InstanceProvider<TaskService> taskServiceProvider;

  public final InstanceProvider<Settings2> settingsProvider;

  public SessionManagerFactory(InstanceProvider<TaskService> taskServiceProvider,
      InstanceProvider<Settings2> settingsProvider) {
    this.taskServiceProvider = taskServiceProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SessionManager get() {
    return new SessionManager(taskServiceProvider.get(), settingsProvider.get());
  }

  public static SessionManagerFactory create(InstanceProvider<TaskService> taskServiceProvider,
      InstanceProvider<Settings2> settingsProvider) {
    return new SessionManagerFactory(taskServiceProvider, settingsProvider);
  }
}
