/*
 * Declares five fixed period choices, including a custom date option.
 */
package com.dalrolix.app.ui.screens

enum class AnalyticsPeriod { ALL, TODAY, WEEK, MONTH, CUSTOM_DATE }
