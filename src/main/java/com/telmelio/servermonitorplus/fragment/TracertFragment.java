/*
 * An empty support-library fragment that adds no view or behaviour to Fragment.
 */
package com.telmelio.servermonitorplus.fragment;

import android.support.v4.app.Fragment;

public class TracertFragment extends Fragment{

}
