/*
 * Dependency factory that produces a SchedulerConfig by taking a Config from its provider on each
 * get call and passing it to SchedulerModule.createSchedulerConfig. The result goes through
 * NullChecks.checkNotNull with a message before it is returned.
 */
package unnamed;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

public final class SchedulerConfigFactory implements DependencyFactory<SchedulerConfig> {
  public final DependencyProvider<Config> provider;

  public SchedulerConfigFactory(DependencyProvider<Config> provider) {
    this.provider = provider;
  }

  @Override
  public SchedulerConfig get() {
    return provideSchedulerConfig(provider.get());
  }

  public static SchedulerConfig provideSchedulerConfig(Config config) {
    return NullChecks.checkNotNull(SchedulerModule.createSchedulerConfig(config), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SchedulerConfigFactory create(DependencyProvider<Config> provider) {
    return new SchedulerConfigFactory(provider);
  }
}
