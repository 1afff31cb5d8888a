/*
 * Wires an object graph for RxBleClient by hand: the x.b builder takes the required a.b module,
 * and the constructor runs m, which assigns every field in dependency order so each factory
 * receives collaborators already built. a() hands out the client through L. Per-device graphs
 * start from u_2, which returns a fresh x.c builder; its build() needs a DeviceModule and yields a
 * d, and d hands out x.d.b builders that need a ConnectionModule and yield a connection-scoped
 * x.d.c. The inner components are non-static and read the fields of x and d directly.
 */
package com.polidea.rxandroidble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import unnamed.BasicOperationFactory;
import unnamed.BasicSettingsFactory;
import unnamed.BleConnection;
import unnamed.BleConnectionFactory;
import unnamed.BluetoothDeviceFactory;
import unnamed.BluetoothGattFactory;
import unnamed.BooleanStateSourceFactory;
import unnamed.CallbackSettingsFactory;
import unnamed.ClientStateFactory;
import unnamed.CombinedOperationFactory;
import unnamed.ConfiguredOperationFactory;
import unnamed.ConnectionCallback;
import unnamed.ConnectionCallbackFactory;
import unnamed.ConnectionComponent;
import unnamed.ConnectionContext;
import unnamed.ConnectionFlagFactory;
import unnamed.ConnectionHook;
import unnamed.ConnectionModule;
import unnamed.ConnectionMonitorFactory;
import unnamed.ConnectionQueueFactory;
import unnamed.ConnectionRequestFactory;
import unnamed.ConnectionSettingCheckFactory;
import unnamed.ConnectionSettingFactory;
import unnamed.ConnectionStarter;
import unnamed.ConnectionStarterFactory;
import unnamed.ConnectionStateHandle;
import unnamed.ConnectionStateHandleFactory;
import unnamed.ConnectionTimeoutFactory;
import unnamed.ConnectionWrapperFactory;
import unnamed.ConnectorFactory;
import unnamed.ContextStateFactory;
import unnamed.DelegateProvider;
import unnamed.DeviceCache;
import unnamed.DeviceCacheFactory;
import unnamed.DeviceComponent;
import unnamed.DeviceIdentifierFactory;
import unnamed.DeviceInstanceFactory;
import unnamed.DeviceLookupFactory;
import unnamed.DeviceModule;
import unnamed.DeviceRepository;
import unnamed.DeviceRepositoryFactory;
import unnamed.DeviceSchedulerFactory;
import unnamed.ExecutorScheduler;
import unnamed.GattClientFactory;
import unnamed.GattOperationFactory;
import unnamed.GattReference;
import unnamed.GattReferenceFactory;
import unnamed.GattRequestFactory;
import unnamed.GattServiceFactory;
import unnamed.LocationSettingsFactory;
import unnamed.LocationStateFactory;
import unnamed.NullChecks;
import unnamed.Operation;
import unnamed.OperationConfigFactory;
import unnamed.OperationContextFactory;
import unnamed.OperationHandler;
import unnamed.OperationHandlerFactory;
import unnamed.OperationSupportFactory;
import unnamed.PrimarySettingFactory;
import unnamed.Provider;
import unnamed.ProviderWrappers;
import unnamed.QueueFactory;
import unnamed.SecondarySettingFactory;
import unnamed.ServiceHandle;
import unnamed.ServiceHandleFactory;
import unnamed.ServiceHookFactory;
import unnamed.SessionManagerFactory;
import unnamed.SetBuilder;
import unnamed.SettingValueFactory;
import unnamed.SettingsAccessFactory;
import unnamed.SettingsBundleFactory;
import unnamed.StateRelayFactory;
import unnamed.TaskService;
import unnamed.TaskServiceFactory;
import unnamed.TimeSourceFactory;
import unnamed.TimedStore;
import unnamed.TimedStoreFactory;
import unnamed.TimeoutConfig;
import unnamed.TimeoutConfigFactory;
import unnamed.WatcherFactory;
import unnamed.WatcherSettingFactory;
import unnamed.WeekRepeatCondition;
import unnamed.WrappedSessionManagerFactory;

public final class x implements com.polidea.rxandroidble.a
{
	public CombinedOperationFactory A;
	public ConfiguredOperationFactory B;
	public Provider<Operation> C;
	public SessionManagerFactory D;
	public WrappedSessionManagerFactory E;
	public u F;
	public DeviceLookupFactory G;
	public Provider<ExecutorService> H;
	public Provider<ExecutorService> I;
	public p J;
	public a0 K;
	public Provider<RxBleClient> L;
	public Provider<ExecutorScheduler> M;
	public h N;
	public com.polidea.rxandroidble.a.b a_4;
	public com.polidea.rxandroidble.b b_3;
	public k c_3;
	public r d_3;
	public LocationStateFactory e_3;
	public ContextStateFactory f_3;
	public w g_3;
	public q h_2;
	public LocationSettingsFactory i_2;
	public t j_2;
	public BooleanStateSourceFactory k_2;
	public TaskServiceFactory l_2;
	public Provider<ExecutorService> m_2;
	public Provider<ExecutorScheduler> n_2;
	public ServiceHandleFactory o_2;
	public Provider<ServiceHandle> p_2;
	public QueueFactory q_2;
	public s r_2;
	public ClientStateFactory s_2;
	public Provider<DeviceCache> t_2;
	public Provider<DeviceComponent.Builder> u_2;
	public Provider<DeviceRepository> v_2;
	public Provider<TimedStore> w_2;
	public OperationSupportFactory x_2;
	public BasicOperationFactory y;
	public OperationConfigFactory z;

	/**
	 * Order matters: each statement takes fields assigned above it, and a field not yet assigned
	 * is still null, so moving a line above its inputs hands a factory null. Example: i_2 needs
	 * e_3, f_3, g_3 and h_2, and e_3 itself needs c_3 and d_3, all built from builder.a.
	 */
	public final void m(x.b builder) {
		a_4 = builder.a;
		b_3 = com.polidea.rxandroidble.b.a(builder.a);
		c_3 = k.a(builder.a);
		d_3 = r.create(builder.a);
		e_3 = LocationStateFactory.create(c_3, d_3);
		f_3 = ContextStateFactory.create(b_3);
		g_3 = w.create(builder.a);
		h_2 = q.a(builder.a, l.a());
		i_2 = LocationSettingsFactory.create(e_3, f_3, g_3, h_2);
		// j_2 is shared widely: k_2, s_2, D and K all take it.
		j_2 = t.create(builder.a, l.a(), BasicSettingsFactory.create(), i_2);
		k_2 = BooleanStateSourceFactory.create(b_3, j_2);
		l_2 = TaskServiceFactory.create(com.polidea.rxandroidble.c.a());
		m_2 = ProviderWrappers.wrap(f.a());
		// n_2 is derived from m_2 and is reused by K and, through x.this.n_2, by the connection
		// component.
		n_2 = ProviderWrappers.wrap(g.a(m_2));
		o_2 = ServiceHandleFactory.create(n_2);
		p_2 = ProviderWrappers.wrap(o_2);
		q_2 = QueueFactory.create(b_3);
		r_2 = s.create(builder.a, l.a(), k_2);
		s_2 = ClientStateFactory.create(l_2, q_2, r_2, j_2, i.a());
		t_2 = ProviderWrappers.wrap(DeviceCacheFactory.create());
		// Each get() returns a new, empty x.c device builder, which is a different class from the
		// connection component c nested inside d.
		u_2 = new Provider<DeviceComponent.Builder>() {
			@Override
			public DeviceComponent.Builder get() {
				return new c();
			}
		};
		v_2 = ProviderWrappers.wrap(DeviceRepositoryFactory.create(t_2, u_2));
		w_2 = ProviderWrappers.wrap(TimedStoreFactory.create(TimeSourceFactory.create()));
		x_2 = OperationSupportFactory.create(i.a());
		y = BasicOperationFactory.create(l_2, w_2, x_2);
		z = OperationConfigFactory.create(l.a());
		A = CombinedOperationFactory.create(l_2, w_2, x_2, z);
		B = ConfiguredOperationFactory.create(l_2, w_2, z);
		// C combines y, A and B through v, and A and B share the same config factory z.
		C = ProviderWrappers.wrap(v.create(l.a(), y, A, B));
		D = SessionManagerFactory.create(l_2, j_2);
		E = WrappedSessionManagerFactory.create(D, i.a());
		// F takes D both directly and inside E.
		F = u.create(l.a(), D, E);
		G = DeviceLookupFactory.create(v_2);
		H = ProviderWrappers.wrap(com.polidea.rxandroidble.d.a());
		I = ProviderWrappers.wrap(j.a());
		J = p.a(m_2, H, I);
		// K gathers twelve collaborators from the graph above; L wraps it, and a() reads the
		// client from L.
		K = a0.a(l_2, p_2, q_2, TimeSourceFactory.create(), j_2, s_2, v_2, C, F, G, n_2, J);
		L = ProviderWrappers.wrap(K);
		// M is assigned after u_2 and the device repository exist, and d reads x.this.M while
		// wiring, so a device component must not be built until construction returns.
		M = ProviderWrappers.wrap(e.a(H));
		// N is used only by the connection monitor in the connection component.
		N = h.a(builder.a);
	}

	public x(x.b builder) {
		m(builder);
	}

	/**
	 * Entry point: returns a new x.b; call c(module) and then b() to get a wired component.
	 */
	public static x.b k() {
		return new x.b();
	}

	@Override
	public RxBleClient a() {
		return L.get();
	}

	/**
	 * Returns a new TaskService on each call from the static a.b.b(), so each call to d.g() gets
	 * its own instance.
	 */
	public final TaskService l() {
		return new TaskService(com.polidea.rxandroidble.a.b.b());
	}

	/**
	 * Device-scoped component whose fields i fills from the x.c builder; as an inner class it
	 * reads x.this.l_2, p_2 and M while wiring.
	 */
	public final class d implements DeviceComponent
	{
		public DeviceModule a;
		public BluetoothDeviceFactory b_3;
		public Provider<ConnectionComponent.Builder> c_3;
		public ConnectorFactory d_3;
		public Provider<com.jakewharton.rxrelay.a<RxBleConnection.RxBleConnectionState>> e;
		public Provider f;
		public DeviceIdentifierFactory g;
		public Provider<ConnectionStateHandle> h;
		public DeviceSchedulerFactory i_2;

		/**
		 * Reads field a, which i assigns after f is built, so g() sees a null module if called
		 * before construction finishes.
		 */
		public final BluetoothDevice g() {
			return BluetoothDeviceFactory.provideDevice(a, x.this.l());
		}

		/**
		 * The method h() returns a TimeoutConfig, while the field h holds the connection state
		 * handle provider; the connection starter uses both.
		 */
		public final TimeoutConfig h() {
			return TimeoutConfigFactory.provide(i.c());
		}

		/**
		 * b_3 and g read builder.a directly, so they do not wait for field a. c_3 returns a new
		 * connection builder on each get(), and d_3 takes it along with x.this.p_2 and x.this.M.
		 */
		public final void i(x.c builder) {
			b_3 = BluetoothDeviceFactory.create(builder.a, x.this.l_2);
			c_3 = new Provider<ConnectionComponent.Builder>() {
				@Override
				public ConnectionComponent.Builder get() {
					return new b();
				}
			};
			d_3 = ConnectorFactory.create(x.this.p_2, c_3, x.this.M);
			e = ProviderWrappers.wrap(StateRelayFactory.create());
			f = ProviderWrappers.wrap(DeviceInstanceFactory.create(b_3, d_3, e));
			a = builder.a;
			g = DeviceIdentifierFactory.create(builder.a);
			// The state handle and the device instance f are both built on the same relay provider
			// e.
			h = ProviderWrappers.wrap(ConnectionStateHandleFactory.create(e));
			i_2 = DeviceSchedulerFactory.create(i.a());
		}

		public d(x.c builder) {
			i(builder);
		}

		/**
		 * Casts whatever f yields to b0; f is a raw Provider built from b_3, d_3 and e.
		 */
		@Override
		public b0 a() {
			return (b0) f.get();
		}

		/**
		 * Connection-scoped component built by d.b; f wires it from the ConnectionModule and from
		 * the fields of d and x.
		 */
		public final class c implements ConnectionComponent
		{
			public Provider<GattReference> a;
			public Provider b_3;
			public Provider<ConnectionCallback> c;
			public Provider<Boolean> d_3;
			public Provider<OperationHandler> e;
			public Provider<BluetoothGatt> f;
			public ConnectionSettingFactory g;
			public ConnectionSettingCheckFactory h;
			public ConnectionTimeoutFactory i_2;
			public GattClientFactory j;
			public OperationContextFactory k;
			public Provider l;
			public Provider m_2;
			public Provider n_2;
			public Provider o_2;
			public Provider<BleConnection> p;
			public Provider q;
			public ConnectionRequestFactory r;
			public SettingValueFactory s;
			public PrimarySettingFactory t;
			public SecondarySettingFactory u;
			public SettingsBundleFactory v;
			public SettingsAccessFactory w;
			public ConnectionMonitorFactory x_2;
			public Provider y;

			/**
			 * Builds a set sized for three from the watcher o_2, the service hook y and the
			 * operation handler e; the first two are raw providers whose values are cast to
			 * ConnectionHook.
			 */
			@Override
			public Set<ConnectionHook> a() {
				return SetBuilder.withSize(3).add((ConnectionHook) o_2.get()).add((ConnectionHook) y.get()).add(e.get()).build();
			}

			/**
			 * Assembles a new starter on each call from the device from d.g(), a fresh context
			 * from e(), the callback, the GATT reference, the timeout config from d.h(), the
			 * unboxed connection flag and the state handle from d's field h. A null flag from d_3
			 * throws NullPointerException on unboxing.
			 */
			@Override
			public ConnectionStarter b() {
				return ConnectionStarterFactory.create(d.this.g(), e(), c.get(), a.get(), d.this.h(), d_3.get().booleanValue(),
						d.this.h.get());
			}

			/**
			 * Creates a new ConnectionContext on each call, built from the module x received.
			 */
			public final ConnectionContext e() {
				return new ConnectionContext(com.polidea.rxandroidble.b.c(x.this.a_4));
			}

			/**
			 * Order follows dependencies: a, b_3 and c come first because later factories take
			 * them, k collects c, f, h, i_2, n_2 and j, and the settings chain s, t, u, v, w runs
			 * before the connection that takes w.
			 */
			public final void f(b builder) {
				a = ProviderWrappers.wrap(GattReferenceFactory.create());
				b_3 = ProviderWrappers.wrap(ConnectionQueueFactory.create(d.this.g, x.this.l_2, x.this.q_2));
				c = ProviderWrappers.wrap(ConnectionCallbackFactory.create(x.this.M, a, b_3, CallbackSettingsFactory.create()));
				d_3 = ProviderWrappers.wrap(ConnectionFlagFactory.create(builder.a));
				e = ProviderWrappers.wrap(OperationHandlerFactory.create(d.this.g, b_3, x.this.I, x.this.n_2));
				f = ProviderWrappers.wrap(BluetoothGattFactory.create(a));
				g = ConnectionSettingFactory.create(builder.a);
				h = ConnectionSettingCheckFactory.create(g);
				i_2 = ConnectionTimeoutFactory.create(builder.a, i.a());
				j = GattClientFactory.create(c, f, i_2);
				k = OperationContextFactory.create(c, f, h, i_2, x.this.n_2, i.a(), j);
				l = ProviderWrappers.wrap(GattServiceFactory.create((Provider) e, f, k));
				m_2 = ProviderWrappers.wrap(GattRequestFactory.create((Provider) e, k));
				n_2 = ProviderWrappers.wrap(GattOperationFactory.create(o.a(), n.a(), m.a(), f, c, m_2));
				o_2 = ProviderWrappers.wrap(WatcherFactory.create(c, WatcherSettingFactory.create()));
				// The connection is provided through a delegate, so factories created before it can already depend on it.
				p = new DelegateProvider<>();
				// q and r are built on the delegate p. In the statement that sets the delegate,
				// Java evaluates the cast of the old p before the assignment, so the delegate
				// receives the wrapped BleConnection provider, and field p is then replaced by
				// that same wrapped provider, which d() reads directly.
				q = ProviderWrappers.wrap(ConnectionWrapperFactory.create(p, WeekRepeatCondition.create()));
				r = ConnectionRequestFactory.create((Provider) e, q, (Provider) p, k);
				s = SettingValueFactory.create(g);
				t = PrimarySettingFactory.create(s);
				u = SecondarySettingFactory.create(s);
				v = SettingsBundleFactory.create(builder.a, t, u);
				w = SettingsAccessFactory.create(v);
				((DelegateProvider) p).setDelegate(p = ProviderWrappers.wrap(BleConnectionFactory.create((Provider) e, c, f, l, n_2, o_2, m_2, k, r, x.this.n_2, w)));
				// x_2 draws from both outer levels: d's identifier factory, scheduler factory and
				// state handle, and x's N and n_2.
				x_2 = ConnectionMonitorFactory.create(c, a, d.this.g, x.this.N, x.this.n_2, d.this.i_2, d.this.h);
				y = ProviderWrappers.wrap(ServiceHookFactory.create(x.this.p_2, x_2));
			}

			public c(b builder) {
				f(builder);
			}

			@Override
			public ConnectionCallback c() {
				return c.get();
			}

			@Override
			public RxBleConnection d() {
				return p.get();
			}
		}

		/**
		 * Connection builder; d's c_3 provider returns a new one on each get().
		 */
		public final class b implements ConnectionComponent.Builder
		{
			public ConnectionModule a;

			public b() {}

			/**
			 * Requires a ConnectionModule; without one it throws IllegalStateException naming the
			 * module class and builds nothing.
			 */
			@Override
			public ConnectionComponent build() {
				if (a == null) {
					throw new IllegalStateException(ConnectionModule.class.getCanonicalName() + " must be set");
				}
				return new c(this);
			}

			/**
			 * Stores the module after NullChecks.checkNotNull and returns this, so
			 * a(module).build() chains.
			 */
			@Override
			public b a(ConnectionModule module) {
				a = NullChecks.checkNotNull(module);
				return this;
			}
		}
	}

	/**
	 * Device builder; u_2 returns a new one on each get().
	 */
	public final class c implements DeviceComponent.Builder
	{
		public DeviceModule a;

		public c() {}

		/**
		 * Requires a DeviceModule; without one it throws IllegalStateException before any device
		 * wiring runs.
		 */
		@Override
		public DeviceComponent build() {
			if (a == null) {
				throw new IllegalStateException(DeviceModule.class.getCanonicalName() + " must be set");
			}
			return new d(this);
		}

		/**
		 * Stores the module after NullChecks.checkNotNull and returns this so calls chain.
		 */
		@Override
		public c a(DeviceModule module) {
			a = NullChecks.checkNotNull(module);
			return this;
		}
	}

	/**
	 * Top-level builder: x.k().c(module).b() returns a wired x, while b() without a prior c(...)
	 * throws IllegalStateException.
	 */
	public static final class b
	{
		public com.polidea.rxandroidble.a.b a;

		public com.polidea.rxandroidble.a b() {
			if (a == null) {
				throw new IllegalStateException(com.polidea.rxandroidble.a.b.class.getCanonicalName() + " must be set");
			}
			return new x(this);
		}

		public b() {}

		public x.b c(com.polidea.rxandroidble.a.b module) {
			a = NullChecks.checkNotNull(module);
			return this;
		}
	}
}
