package com.aldevex.activities;

import com.aldevex.network.NetworkService;

/**
 * Sets MapActivity's networkService field from outside the activity.
 */
public final class MapActivityInjector
  implements dagger.MembersInjector<MapActivity>
{
  public MapActivityInjector() {}

  // The component calls injectDependency with its own provider; this instance holds none.
  @Override
  public void injectMembers(MapActivity instance) {}
  
  public static void injectDependency(MapActivity paramMapActivity, NetworkService paramNetworkService)
  {
    // Overwrites any value already present; a null argument simply leaves the field null.
    paramMapActivity.networkService = paramNetworkService;
  }
}
