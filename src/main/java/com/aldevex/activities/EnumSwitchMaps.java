/*
 * Maps enum constants to small case numbers: each public array is indexed by a constant's ordinal
 * and holds that constant's 1-based position among the cases of one switch, while constants not
 * listed keep the default 0. Every array is sized by its enum's values().length and filled once by
 * the static initializer, so all readers share the same tables after class initialization. For
 * example, the entry for DeepLink.PathType.Menu reads 2, so a switch can branch on that int.
 * Because ordinals are looked up when the block runs, the case numbers stay attached to the same
 * constants even if an enum's constants are reordered.
 */
package com.aldevex.activities;

import com.aldevex.events.AgentEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.CommuteTimeEvent;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeOptions;
import com.aldevex.views.ContactMenuOption;
import com.aldevex.views.MapFooterView;
import com.aldevex.views.NavigationMenuView;

// Ordinal-to-case lookup tables used by switch statements over enums in this package.
public final class EnumSwitchMaps
{
  /**
   * Holds no state; every member is static, so the tables are reached without creating an
   * instance.
   */
  public EnumSwitchMaps() {}
  
  /**
   * Initialized at its declaration, unlike the arrays below. Field initializers and the static
   * block run in source order, so this array already exists when the block's first statement
   * writes into it.
   */
  public static final int[] $SwitchMap$com$aldevex$models$DeepLink$PathType = new int[DeepLink.PathType.values().length];
  /**
   * A blank final like the ones after it. The static block must assign it exactly once, and must
   * allocate it before writing any entry.
   */
  public static final int[] $SwitchMap$com$aldevex$search$HomeOptions$SearchType;
  public static final int[] $SwitchMap$com$aldevex$fragments$MraMapFragment$EventType;
  public static final int[] $SwitchMap$com$aldevex$views$MapFooterView$ButtonType;
  public static final int[] $SwitchMap$com$aldevex$views$MapFooterView$DrawType;
  public static final int[] $SwitchMap$com$aldevex$views$NavigationMenuView$MenuButton;
  /**
   * Covers 26 ContactMenuOption constants with case numbers 1 through 26, in the order they are
   * listed in the static block. Any constant of the enum not listed reads 0.
   */
  public static final int[] $SwitchMap$com$aldevex$views$ContactMenuOption;
  /**
   * A second table over the same enum for a separate, smaller switch. Only the four Show options
   * get cases here, numbered 1 to 4 on their own, so ShowEula is 23 in the first table and 1 in
   * this one.
   */
  public static final int[] $SwitchMap$com$aldevex$views$ContactMenuOption$;
  public static final int[] $SwitchMap$com$aldevex$events$AnnotationEvent$Type;
  public static final int[] $SwitchMap$com$aldevex$events$CommuteTimeEvent$State;
  public static final int[] $SwitchMap$com$aldevex$events$UserAccountEvent$UserAccountAction;
  /**
   * A second UserAccountAction table. LOGIN is 1 and REGISTER is 2 here, while LOGOUT stays 0, so
   * a switch using this table matches LOGOUT to none of its numbered cases.
   */
  public static final int[] $SwitchMap$com$aldevex$events$UserAccountEvent$UserAccountAction$;
  public static final int[] $SwitchMap$com$aldevex$fragments$MyAccountDialogFragment$MyAccountEvent;
  public static final int[] $SwitchMap$com$aldevex$events$AgentEvent$Type;
  public static final int[] $SwitchMap$com$aldevex$search$HomeOptions$SearchItem;
  
  /**
   * Runs once, when the class is initialized. Each values() call and each enum constant access
   * first forces the named enum class to initialize, so all ordinals are final by the time they
   * are read.
   */
  static
  {
    // Example: if ChatConversation has ordinal k, entry k becomes 1, and a lookup for
    // ChatConversation returns 1 wherever it sits in the enum. Menu through Tutorial follow as 2
    // to 5.
    $SwitchMap$com$aldevex$models$DeepLink$PathType[DeepLink.PathType.ChatConversation.ordinal()] = 1;
    $SwitchMap$com$aldevex$models$DeepLink$PathType[DeepLink.PathType.Menu.ordinal()] = 2;
    $SwitchMap$com$aldevex$models$DeepLink$PathType[DeepLink.PathType.ListingSearch.ordinal()] = 3;
    $SwitchMap$com$aldevex$models$DeepLink$PathType[DeepLink.PathType.ShareApp.ordinal()] = 4;
    $SwitchMap$com$aldevex$models$DeepLink$PathType[DeepLink.PathType.Tutorial.ordinal()] = 5;
    // The allocation must come before the writes that follow. Numbering restarts at 1 in every
    // table.
    $SwitchMap$com$aldevex$search$HomeOptions$SearchType = new int[HomeOptions.SearchType.values().length];
    $SwitchMap$com$aldevex$search$HomeOptions$SearchType[HomeOptions.SearchType.REGION_MAP.ordinal()] = 1;
    $SwitchMap$com$aldevex$search$HomeOptions$SearchType[HomeOptions.SearchType.REGION_LIST.ordinal()] = 2;
    $SwitchMap$com$aldevex$search$HomeOptions$SearchType[HomeOptions.SearchType.LIST.ordinal()] = 3;
    $SwitchMap$com$aldevex$search$HomeOptions$SearchType[HomeOptions.SearchType.LAST_MAP.ordinal()] = 4;
    $SwitchMap$com$aldevex$search$HomeOptions$SearchType[HomeOptions.SearchType.GPS.ordinal()] = 5;
    // Five EventType cases, numbered 1 to 5 in the order written. Any other constant of the enum
    // stays 0.
    $SwitchMap$com$aldevex$fragments$MraMapFragment$EventType = new int[MraMapFragment.EventType.values().length];
    $SwitchMap$com$aldevex$fragments$MraMapFragment$EventType[MraMapFragment.EventType.CommuteTime.ordinal()] = 1;
    $SwitchMap$com$aldevex$fragments$MraMapFragment$EventType[MraMapFragment.EventType.DrawTool.ordinal()] = 2;
    $SwitchMap$com$aldevex$fragments$MraMapFragment$EventType[MraMapFragment.EventType.Info.ordinal()] = 3;
    $SwitchMap$com$aldevex$fragments$MraMapFragment$EventType[MraMapFragment.EventType.MyLocation.ordinal()] = 4;
    $SwitchMap$com$aldevex$fragments$MraMapFragment$EventType[MraMapFragment.EventType.Satellite.ordinal()] = 5;
    // ButtonType cases run from Chat as 1 to Map as 5.
    $SwitchMap$com$aldevex$views$MapFooterView$ButtonType = new int[MapFooterView.ButtonType.values().length];
    $SwitchMap$com$aldevex$views$MapFooterView$ButtonType[MapFooterView.ButtonType.Chat.ordinal()] = 1;
    $SwitchMap$com$aldevex$views$MapFooterView$ButtonType[MapFooterView.ButtonType.Draw.ordinal()] = 2;
    $SwitchMap$com$aldevex$views$MapFooterView$ButtonType[MapFooterView.ButtonType.HomeSpotter.ordinal()] = 3;
    $SwitchMap$com$aldevex$views$MapFooterView$ButtonType[MapFooterView.ButtonType.List.ordinal()] = 4;
    $SwitchMap$com$aldevex$views$MapFooterView$ButtonType[MapFooterView.ButtonType.Map.ordinal()] = 5;
    // DrawType has its own table even though both it and ButtonType have a List constant. Each
    // array is indexed by its own enum's ordinals, so List is 4 in both only because of listing
    // order, not because the two are shared.
    $SwitchMap$com$aldevex$views$MapFooterView$DrawType = new int[MapFooterView.DrawType.values().length];
    $SwitchMap$com$aldevex$views$MapFooterView$DrawType[MapFooterView.DrawType.Apply.ordinal()] = 1;
    $SwitchMap$com$aldevex$views$MapFooterView$DrawType[MapFooterView.DrawType.Cancel.ordinal()] = 2;
    $SwitchMap$com$aldevex$views$MapFooterView$DrawType[MapFooterView.DrawType.Clear.ordinal()] = 3;
    $SwitchMap$com$aldevex$views$MapFooterView$DrawType[MapFooterView.DrawType.List.ordinal()] = 4;
    // Seven MenuButton cases, from AgentPicture as 1 to SavedMls as 7.
    $SwitchMap$com$aldevex$views$NavigationMenuView$MenuButton = new int[NavigationMenuView.MenuButton.values().length];
    $SwitchMap$com$aldevex$views$NavigationMenuView$MenuButton[NavigationMenuView.MenuButton.AgentPicture.ordinal()] = 1;
    $SwitchMap$com$aldevex$views$NavigationMenuView$MenuButton[NavigationMenuView.MenuButton.Chat.ordinal()] = 2;
    $SwitchMap$com$aldevex$views$NavigationMenuView$MenuButton[NavigationMenuView.MenuButton.HomeSpotter.ordinal()] = 3;
    $SwitchMap$com$aldevex$views$NavigationMenuView$MenuButton[NavigationMenuView.MenuButton.Map.ordinal()] = 4;
    $SwitchMap$com$aldevex$views$NavigationMenuView$MenuButton[NavigationMenuView.MenuButton.More.ordinal()] = 5;
    $SwitchMap$com$aldevex$views$NavigationMenuView$MenuButton[NavigationMenuView.MenuButton.SavedConsumer.ordinal()] = 6;
    $SwitchMap$com$aldevex$views$NavigationMenuView$MenuButton[NavigationMenuView.MenuButton.SavedMls.ordinal()] = 7;
    // This is the largest table; its numbers follow the order of the writes below, not the enum's
    // declaration order.
    $SwitchMap$com$aldevex$views$ContactMenuOption = new int[ContactMenuOption.values().length];
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.AgentRoster.ordinal()] = 1;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.FindAnAgent.ordinal()] = 2;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.BookAShowing.ordinal()] = 3;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.Chat.ordinal()] = 4;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.Messages.ordinal()] = 5;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.ContactUs.ordinal()] = 6;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.EditProfile.ordinal()] = 7;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.Favorites.ordinal()] = 8;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.HiddenListings.ordinal()] = 9;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.HomeSpotter.ordinal()] = 10;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.Intercom.ordinal()] = 11;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.Logout.ordinal()] = 12;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.MlsCarts.ordinal()] = 13;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.MyContacts.ordinal()] = 14;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.MyListings.ordinal()] = 15;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.MyListingsIdx.ordinal()] = 16;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.MortgageCalculator.ordinal()] = 17;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.SavedSearches.ordinal()] = 18;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.EditableSavedSearches.ordinal()] = 19;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.SearchNearby.ordinal()] = 20;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.ShareApp.ordinal()] = 21;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.ShowAgentProfile.ordinal()] = 22;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.ShowEula.ordinal()] = 23;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.ShowDisclosure.ordinal()] = 24;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.ShowPrivacyPolicy.ordinal()] = 25;
    $SwitchMap$com$aldevex$views$ContactMenuOption[ContactMenuOption.ShowTermsOfUse.ordinal()] = 26;
    // Sized by the same values().length as the first ContactMenuOption table, so any ordinal of
    // the enum is a valid index in both.
    $SwitchMap$com$aldevex$views$ContactMenuOption$ = new int[ContactMenuOption.values().length];
    $SwitchMap$com$aldevex$views$ContactMenuOption$[ContactMenuOption.ShowEula.ordinal()] = 1;
    $SwitchMap$com$aldevex$views$ContactMenuOption$[ContactMenuOption.ShowDisclosure.ordinal()] = 2;
    $SwitchMap$com$aldevex$views$ContactMenuOption$[ContactMenuOption.ShowPrivacyPolicy.ordinal()] = 3;
    $SwitchMap$com$aldevex$views$ContactMenuOption$[ContactMenuOption.ShowTermsOfUse.ordinal()] = 4;
    // DeepLink on the third write below is a constant of AnnotationEvent.Type, not the imported
    // DeepLink model. Its PathType values live in the first table.
    $SwitchMap$com$aldevex$events$AnnotationEvent$Type = new int[AnnotationEvent.Type.values().length];
    $SwitchMap$com$aldevex$events$AnnotationEvent$Type[AnnotationEvent.Type.ListingIds.ordinal()] = 1;
    $SwitchMap$com$aldevex$events$AnnotationEvent$Type[AnnotationEvent.Type.SavedSearch.ordinal()] = 2;
    $SwitchMap$com$aldevex$events$AnnotationEvent$Type[AnnotationEvent.Type.DeepLink.ordinal()] = 3;
    $SwitchMap$com$aldevex$events$AnnotationEvent$Type[AnnotationEvent.Type.Selected.ordinal()] = 4;
    $SwitchMap$com$aldevex$events$AnnotationEvent$Type[AnnotationEvent.Type.SelectedFavorite.ordinal()] = 5;
    $SwitchMap$com$aldevex$events$AnnotationEvent$Type[AnnotationEvent.Type.MortgageCalculator.ordinal()] = 6;
    $SwitchMap$com$aldevex$events$AnnotationEvent$Type[AnnotationEvent.Type.UpdateMarker.ordinal()] = 7;
    // Only two states, Apply as 1 and Clear as 2. Any other State constant reads 0.
    $SwitchMap$com$aldevex$events$CommuteTimeEvent$State = new int[CommuteTimeEvent.State.values().length];
    $SwitchMap$com$aldevex$events$CommuteTimeEvent$State[CommuteTimeEvent.State.Apply.ordinal()] = 1;
    $SwitchMap$com$aldevex$events$CommuteTimeEvent$State[CommuteTimeEvent.State.Clear.ordinal()] = 2;
    // This is the full table: LOGIN 1, LOGOUT 2, REGISTER 3. Compare it with the two-entry table
    // that follows, where REGISTER is 2.
    $SwitchMap$com$aldevex$events$UserAccountEvent$UserAccountAction = new int[UserAccountEvent.UserAccountAction.values().length];
    $SwitchMap$com$aldevex$events$UserAccountEvent$UserAccountAction[UserAccountEvent.UserAccountAction.LOGIN.ordinal()] = 1;
    $SwitchMap$com$aldevex$events$UserAccountEvent$UserAccountAction[UserAccountEvent.UserAccountAction.LOGOUT.ordinal()] = 2;
    $SwitchMap$com$aldevex$events$UserAccountEvent$UserAccountAction[UserAccountEvent.UserAccountAction.REGISTER.ordinal()] = 3;
    $SwitchMap$com$aldevex$events$UserAccountEvent$UserAccountAction$ = new int[UserAccountEvent.UserAccountAction.values().length];
    $SwitchMap$com$aldevex$events$UserAccountEvent$UserAccountAction$[UserAccountEvent.UserAccountAction.LOGIN.ordinal()] = 1;
    $SwitchMap$com$aldevex$events$UserAccountEvent$UserAccountAction$[UserAccountEvent.UserAccountAction.REGISTER.ordinal()] = 2;
    // Three MyAccountEvent cases: FAVORITES 1, SAVED_SEARCH 2, HIDDEN_HOMES 3.
    $SwitchMap$com$aldevex$fragments$MyAccountDialogFragment$MyAccountEvent = new int[MyAccountDialogFragment.MyAccountEvent.values().length];
    $SwitchMap$com$aldevex$fragments$MyAccountDialogFragment$MyAccountEvent[MyAccountDialogFragment.MyAccountEvent.FAVORITES.ordinal()] = 1;
    $SwitchMap$com$aldevex$fragments$MyAccountDialogFragment$MyAccountEvent[MyAccountDialogFragment.MyAccountEvent.SAVED_SEARCH.ordinal()] = 2;
    $SwitchMap$com$aldevex$fragments$MyAccountDialogFragment$MyAccountEvent[MyAccountDialogFragment.MyAccountEvent.HIDDEN_HOMES.ordinal()] = 3;
    // Two AgentEvent.Type cases: BRANDED 1 and SELECTED 2.
    $SwitchMap$com$aldevex$events$AgentEvent$Type = new int[AgentEvent.Type.values().length];
    $SwitchMap$com$aldevex$events$AgentEvent$Type[AgentEvent.Type.BRANDED.ordinal()] = 1;
    $SwitchMap$com$aldevex$events$AgentEvent$Type[AgentEvent.Type.SELECTED.ordinal()] = 2;
    // Four SearchItem cases, from CURRENT_LOCATION as 1 to SERVER_AREA as 4. This is separate from
    // the SearchType table, although both enums come from HomeOptions.
    $SwitchMap$com$aldevex$search$HomeOptions$SearchItem = new int[HomeOptions.SearchItem.values().length];
    $SwitchMap$com$aldevex$search$HomeOptions$SearchItem[HomeOptions.SearchItem.CURRENT_LOCATION.ordinal()] = 1;
    $SwitchMap$com$aldevex$search$HomeOptions$SearchItem[HomeOptions.SearchItem.FILTER.ordinal()] = 2;
    $SwitchMap$com$aldevex$search$HomeOptions$SearchItem[HomeOptions.SearchItem.LISTING.ordinal()] = 3;
    // This is the last write. Once the block finishes, every table holds its final values, and
    // nothing in this class writes to them again.
    $SwitchMap$com$aldevex$search$HomeOptions$SearchItem[HomeOptions.SearchItem.SERVER_AREA.ordinal()] = 4;
  }
}
